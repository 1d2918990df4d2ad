/*
 * Shop screen that buys items at their price or, when buyMode is false, sells held items for half
 * their price. One ListMenu runs it, with itemList as list 1 and an OK/Cancel list as list 2.
 * setActive builds the ListMenu and coin image and, in sell mode, fills itemList from held items.
 * paint and paintCell draw the message box, list, money panel and per-item figures, and update
 * applies a confirmed purchase or sale to game.money and Assets. buyMode is static and read by
 * setActive, so it is set before the screen is activated.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu
        extends Screen {
    public static boolean buyMode = true;

    /**
     * Item kinds passed to Assets.listHeldItems.
     */
    private static final short[] sellableKinds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
    private TiledImage coinCounter;
    private ListMenu menuController;
    private Vector buttonNames = null;
    public Vector itemList = new Vector();

    public ShopMenu(Game game) {
        super(game);
        this.menuController = null;
    }

    public final boolean paintCell(Graphics g, int cursor, Object item, int x, int y) {
        g.setClip(0, 0, 128, 128);
        // Math.abs(5) / 2 is 2 by integer division, the vertical offset of the coin and number.
        int offset = Math.abs(5) / 2;
        if (this.menuController.currentList == 1) {
            Item currentItem = (Item) item;

            int[] itemBounds = GameUtil.drawItemIcon(g, x, y, currentItem);
            GameUtil.drawText(g, currentItem.name, itemBounds[0] + itemBounds[2] + (72 - GameUtil.textWidth(currentItem.name)) / 2 - 4, y);
            int num;
            if (buyMode) {
                num = currentItem.price;
                coinCounter.drawFull(g, x + 115 - 2 - coinCounter.getWidth(), y + offset);
            } else {
                // In sell mode the figure is the unequipped count; e.g. quantity 3 with 1 equipped
                // shows 2, and a negative result is shown as 0.
                num = currentItem.quantity - currentItem.equippedCount;
            }

            if (num < 0) {
                num = 0;
            }

            GameUtil.drawNumber(g, "system_11", x + 115 - coinCounter.getWidth() - 4, y + offset, num, !buyMode);
            return true;
        } else if (this.menuController.currentList == 2 && !buyMode) {
            Item currentItem = (Item) this.menuController.getHistoryItem(1);
            // The sale value is half the price, rounded down: a price of 75 shows 37.
            String priceText = new StringBuffer().append("价值").append(currentItem.price / 2).toString();
            GameUtil.drawLabel(g, priceText);
            TiledImage coinIcon = Assets.getImage("system_12");
            coinIcon.drawFull(g, GameUtil.textWidth(priceText) + 5, 111 + Math.abs(0));
            // Only item cells in list 1 return true; the confirm list returns false in both modes.
            return false;
        } else {
            return false;
        }
    }

    private void removeSoldItems() {
        // Rebuilds itemList from held items of sellableKinds, then drops every item whose whole
        // quantity is equipped.
        Assets.listHeldItems(ShopMenu.sellableKinds, this.itemList, 2);

        for (int i = 0; i < this.itemList.size(); ++i) {
            Item item = (Item) this.itemList.elementAt(i);
            if (item.quantity == item.equippedCount) {
                // i-- makes the loop recheck index i, which now holds the element that followed
                // the removed one.
                this.itemList.removeElementAt(i--);
            }
        }

    }

    public final void paint(Graphics g) {
        this.game.messageBox.draw(g);
        if (this.menuController.currentList != 2) {
            this.menuController.paint(this, g, 5, 115);
        } else {
            this.menuController.paint(this, g, 2, 115);
        }

        GameUtil.drawPanel(g, 44, 5, 66, 16, GameUtil.panelColor);
        g.setColor(16777215);
        GameUtil.drawNumber(g, "system_11", 88, 7, this.game.money, false);
        this.coinCounter.drawFull(g, 94, 8);
    }

    public final void setActive(boolean active) {
        if (active) {
            this.buttonNames = new Vector();
            // A fresh controller and button list are built on each activation and reset, and both
            // are dropped on deactivation.
            this.menuController = new ListMenu(new Vector[]{null, this.itemList, this.buttonNames});
            GameUtil.fillMenu(this.buttonNames, new String[]{"确定", "取消"}, null, null);
            this.coinCounter = Assets.getImage("system_12");
            this.menuController.reset();
            if (!buyMode) {
                this.removeSoldItems();
            }
        } else {
            this.buttonNames = null;
            this.menuController = null;
            this.coinCounter = null;
        }

    }

    public final void update() {
        int action = this.menuController.handleKeys();
        // Action 3 on the item list switches the game to state 4.
        if (this.menuController.currentList == 1 && action == 3) {
            this.game.setState(4, 0);
        }

        if (this.menuController.currentList == 2 && action == 2) {
            if (this.menuController.cursor == 0) {
                Item item = (Item) this.menuController.getHistoryItem(1);
                if (buyMode) {
                    if (this.game.money >= item.price) {
                        // Money is charged only when addItem returns false; true shows the
                        // too-many-items message and nothing is paid. E.g. money 100 buying at
                        // price 30 leaves 70.
                        if (!Assets.addItem(item.id, 1)) {
                            this.game.money -= item.price;
                        } else {
                            this.game.showMessage(-1, "东西太多了", null, true);
                        }
                    } else {
                        this.game.showMessage(-1, "买不起了", null, true);
                    }
                } else {
                    // A sale pays half the price rounded down, removes one unit and rebuilds the
                    // list, so items left with no unequipped units drop out.
                    this.game.money += item.price / 2;
                    Assets.addItem(item.id, -1);
                    this.removeSoldItems();
                }
            }

            // Set after either button of the confirm list is chosen, whether or not anything was
            // bought or sold.
            this.menuController.pending = 1;
        }

    }
}
