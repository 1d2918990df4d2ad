package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shop list. buyMode is static and is read in setActive, so set it before activating.
 */
public final class ShopMenu
        extends Screen {
    public static boolean buyMode = true;

    /**
     * Stock ids passed to Assets.fillItemList.
     */
    private static final short[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
    private Sprite coinCounter;
    private BattleState menuController;
    private Vector buttonNames = null;
    public Vector itemList = new Vector();

    public ShopMenu(GameHost host) {
        super(host);
        this.menuController = null;
    }

    public final boolean drawItemRow(Graphics g, int cursor, Object item, int x, int y) {
        g.setClip(0, 0, 128, 128);
        // Evaluates to 2, the vertical offset of the number and the coin.
        int offset = Math.abs(5) / 2;
        if (this.menuController.mode == 1) {
            Item currentItem = (Item) item;

            int[] itemBounds = GameUtil.drawItemSlot(g, x, y, currentItem);
            GameUtil.drawText(g, currentItem.name, itemBounds[0] + itemBounds[2] + (72 - GameUtil.textWidth(currentItem.name)) / 2 - 4, y);
            int num;
            if (buyMode) {
                num = currentItem.price;
                coinCounter.draw(g, x + 115 - 2 - coinCounter.width(), y + offset);
            } else {
                // Sell mode shows maxCount minus ownedCount, clamped to 0 below.
                num = currentItem.maxCount - currentItem.ownedCount;
            }

            if (num < 0) {
                num = 0;
            }

            // The x position uses coinCounter's width in both modes, so it must be loaded even
            // when selling.
            GameUtil.drawNumber(g, "system_11", x + 115 - coinCounter.width() - 4, y + offset, num, !buyMode);
            return true;
        } else if (this.menuController.mode == 2 && !buyMode) {
            Item currentItem = (Item) this.menuController.getItem(1);
            // Shows half the price with integer division: price 25 shows 12.
            String priceText = new StringBuffer().append("价值").append(currentItem.price / 2).toString();
            GameUtil.drawText(g, priceText);
            Sprite coinIcon = Assets.loadSprite("system_12");
            coinIcon.draw(g, GameUtil.textWidth(priceText) + 5, 111 + Math.abs(0));
            return false;
        } else {
            return false;
        }
    }

    private void removeSoldItems() {
        Assets.fillItemList(ShopMenu.itemIds, this.itemList, 2);

        for (int i = 0; i < this.itemList.size(); ++i) {
            Item item = (Item) this.itemList.elementAt(i);
            if (item.maxCount == item.ownedCount) {
                // i-- re-checks index i, which now holds the element that shifted down. Without
                // it, adjacent matches would be skipped.
                this.itemList.removeElementAt(i--);
            }
        }

    }

    public final void drawScreen(Graphics g) {
        this.host.battle.draw(g);
        if (this.menuController.mode != 2) {
            this.menuController.drawMenu(this, g, 5, 115);
        } else {
            this.menuController.drawMenu(this, g, 2, 115);
        }

        GameUtil.drawPanel(g, 44, 5, 66, 16, GameUtil.panelImage);
        g.setColor(16777215);
        GameUtil.drawNumber(g, "system_11", 88, 7, this.host.money, false);
        this.coinCounter.draw(g, 94, 8);
    }

    public final void setActive(boolean active) {
        if (active) {
            this.buttonNames = new Vector();
            // Slot 1 holds the item list and slot 2 the two buttons.
            this.menuController = new BattleState(new Vector[]{null, this.itemList, this.buttonNames});
            GameUtil.fillMenu(this.buttonNames, new String[]{"确定", "取消"}, (Vector) null, (int[]) null);
            this.coinCounter = Assets.loadSprite("system_12");
            this.menuController.activate();
            if (!buyMode) {
                // Pruned after activate, so the list matches current counts.
                this.removeSoldItems();
            }
        } else {
            // With everything null, update and drawScreen must not run until setActive(true).
            this.buttonNames = null;
            this.menuController = null;
            this.coinCounter = null;
        }

    }

    public final void update() {
        int action = this.menuController.pollAction();
        if (this.menuController.mode == 1 && action == 3) {
            this.host.openScreen(4, 0);
        }

        if (this.menuController.mode == 2 && action == 2) {
            if (this.menuController.cursor == 0) {
                Item item = (Item) this.menuController.getItem(1);
                if (buyMode) {
                    if (this.host.money >= item.price) {
                        // A true result from addItem means the item was not added. Money is taken
                        // only when it returns false.
                        if (!Assets.addItem(item.id, 1)) {
                            this.host.money -= item.price;
                        } else {
                            this.host.showMessage(-1, "东西太多了", (String) null, true);
                        }
                    } else {
                        this.host.showMessage(-1, "买不起了", (String) null, true);
                    }
                } else {
                    // Pays half the price, removes one unit, then rebuilds the list so any item
                    // now at ownedCount == maxCount disappears.
                    this.host.money += item.price / 2;
                    Assets.addItem(item.id, -1);
                    this.removeSoldItems();
                }
            }

            // Stage returns to 1 after any confirm in mode 2, whichever button was chosen.
            this.menuController.stage = 1;
        }

    }
}
