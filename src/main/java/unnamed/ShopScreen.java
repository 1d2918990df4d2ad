/*
 * Runs a shop in buy or sell mode, chosen by the static buying flag. Activation builds a ListMenu
 * with items as list 1 and two commands as list 2; when selling, it rebuilds items from held
 * stock. update reacts to ListMenu's results: back from list 1 leaves through game.setState(4, 0).
 * Confirming the first command buys or sells the item chosen in list 1. A queued back step then
 * returns to the item list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Screen {
   public static boolean buying = true;
   /**
    * Item categories passed to Assets.listHeldItems when the sell list is built.
    */
   private static final short[] sellableKinds;
   private TiledImage priceIcon;
   private ListMenu menu;
   private Vector commands = null;
   public Vector items = new Vector();

   public ShopScreen(Game game) {
      super(game);
      this.menu = null;
   }

   public final boolean paintCell(Graphics g, int cursor, Object item, int cellX, int cellY) {
      g.setClip(0, 0, 128, 150);
      int yOffset = Math.abs(FontConfig.fontHeight - 8) / 2;
      int value;
      if(this.menu.currentList == 1) {
         Item itemObj = (Item)item;
         int[] cardBounds = GameUtil.drawItemIcon(g, cellX, cellY, itemObj);
         // The name is centred in a 90-pixel span after the icon, shifted left by 12.
         GameUtil.drawText(g, itemObj.name, cardBounds[0] + cardBounds[2] + (90 - GameUtil.textWidth(itemObj.name)) / 2 - 4 - 8, cellY);
         if(buying) {
            value = itemObj.price;
            this.priceIcon.drawFull(g, cellX + 115 - 2 - this.priceIcon.getWidth(), cellY + yOffset);
         } else {
            // Shown count is quantity minus equippedCount, clamped at 0 below.
            value = itemObj.quantity - itemObj.equippedCount;
         }

         if(value < 0) {
            value = 0;
         }

         GameUtil.drawNumber(g, "system_11", cellX + 115 - this.priceIcon.getWidth() - 4, cellY + yOffset, value, !buying);
         // true tells ListMenu the row is fully drawn, so its default icon and name are skipped.
         return true;
      } else if(this.menu.currentList != 2 || buying) {
         return false;
      } else {
         // When selling, the command list shows the chosen item's sale value: half its price with
         // integer division, so price 15 gives 7. The price icon follows the text. Returning false
         // lets ListMenu still draw the command names.
         Item itemObj = (Item)this.menu.getHistoryItem(1);
         String price = "\u4ef7\u503c" + itemObj.price / 2;
         GameUtil.drawLabel(g, price);
         value = GameUtil.textWidth(price);
         Assets.getImage("system_12").drawFull(g, value + 5, FontConfig.baseY + 4 + 2 + Math.abs((FontConfig.fontHeight - 12) / 2));
         return false;
      }
   }

   /**
    * Reloads all categories into items, then drops entries whose quantity equals equippedCount.
    * Decrementing i re-checks the index the next element shifts into.
    */
   private void removeEmpty() {
      Assets.listHeldItems(sellableKinds, this.items, 2);

      Item itemObj;
      for(int i = 0; i < this.items.size(); ++i) {
         itemObj = (Item)this.items.elementAt(i);
         if(itemObj.quantity == itemObj.equippedCount) {
            this.items.removeElementAt(i--);
         }
      }

   }

   public final void paint(Graphics g) {
      this.game.messageBox.draw(g);
      // The command list uses a 2-row panel and the item list a 4-row panel.
      if(this.menu.currentList != 2) {
         this.menu.paint(this, g, 4, 115);
      } else {
         this.menu.paint(this, g, 2, 115);
      }

      GameUtil.drawPanel(g, 44, 5, 66, 16, GameUtil.panelColor);
      g.setColor(16777215);
      GameUtil.drawNumber(g, "system_11", 88, 7, this.game.money, false);
      this.priceIcon.drawFull(g, 94, 8);
   }

   public final void setActive(boolean active) {
      if(active) {
         this.commands = new Vector();
         // Index 0 is null because ListMenu starts at list 1. A new menu on each activation opens
         // at the top.
         this.menu = new ListMenu(new Vector[]{null, this.items, this.commands});
         GameUtil.fillMenu(this.commands, new String[]{"\u786e\u5b9a", "\u53d6\u6d88"}, null, null);
         this.priceIcon = Assets.getImage("system_12");
         this.menu.reset();
         if(!buying) {
            this.removeEmpty();
         }
      } else {
         this.commands = null;
         this.menu = null;
         this.priceIcon = null;
      }

   }

   public final void update() {
      int action = this.menu.handleKeys();
      // Action 3 from list 1 means back at the top level, so the shop is left.
      if(this.menu.currentList == 1 && action == 3) {
         this.game.setState(4, 0);
      }

      if(this.menu.currentList == 2 && action == 2) {
         Item item;
         if(this.menu.cursor == 0) {
            item = (Item)this.menu.getHistoryItem(1);
            if(buying) {
               if(this.game.money >= item.price) {
                  // A true result from addItem is treated as a refusal: the message is shown and
                  // no money is taken.
                  if(!Assets.addItem(item.id, 1)) {
                     this.game.money -= item.price;
                  } else {
                     this.game.showMessage(-1, "\u4e1c\u897f\u592a\u591a\u4e86", null, true);
                  }
               } else {
                  this.game.showMessage(-1, "\u4e70\u4e0d\u8d77\u4e86", null, true);
               }
            } else {
               this.game.money += item.price / 2;
               Assets.addItem(item.id, -1);
               // Rebuilds the list so entries whose quantity now equals equippedCount disappear.
               this.removeEmpty();
            }
         }

         // Queues one back step to the item list for the next handleKeys. This also runs after the
         // second command and after a refusal.
         this.menu.pending = 1;
      }

   }

   static {
      sellableKinds = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
   }
}
