/*
 * Opens the old man's shop from the first map by talking to sprite 1 and answering its question.
 * It then buys and sells, checking money, quantities, the refusal texts and the return to the map.
 * pick and onMap are shared with the party menu and save tests.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The old man's shop: buying, selling, the refusals and the way back to the map. */
public class ShopTest {
    static Harness onMap() {
        Harness h = MapTest.newStory();
        h.closeDialogs();
        return h;
    }

    /**
     * Moves the cursor down row times and chooses; returns the message the choice raised, read on
     * the tick it opens, and waits until the message has closed.
     */
    static String pick(Harness h, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            h.press(Harness.DOWN);
        }
        int fire = h.canvas.getKeyCode(Canvas.FIRE);
        // FIRE is released after one tick, and the message is read at once while it is still open.
        h.canvas.keyPressed(fire);
        h.tick(1);
        h.canvas.keyReleased(fire);
        String message = h.said();
        // When a message opened, messageDelay + 5 ticks are given for it to close; otherwise one
        // tick is enough.
        h.tick(message == null ? 1 : GameUtil.messageDelay + 5);
        return message;
    }

    /** Chooses the list row under the cursor and then its first command. */
    private static String confirm(Harness h) throws Exception {
        h.press(Harness.FIRE);
        return pick(h, 0);
    }

    /** Answers the old man's question with option n and waits for the shop. */
    private static void answer(Harness h, int n) {
        // Ten ticks let the question show. Then n RIGHT presses select option n, and
        // tickUntilScene(1, 0) waits for the shop.
        h.tick(10);
        for (int i = 0; i < n; i++) {
            h.press(Harness.RIGHT);
        }
        h.press(Harness.FIRE);
        h.tickUntilScene(1, 0);
    }

    @Test
    public void buyingFromTheOldManTakesThePriceAndRefusesWhenPoorOrFull() throws Exception {
        Harness h = onMap();
        for (int i = 0; i < 3; i++) {
            h.press(Harness.RIGHT);
            h.tick(20);
        }
        assertEquals("blocked by the old man", 4, h.game.map.findSpriteById(0).tileX);
        h.press(Harness.FIRE);
        answer(h, 0);
        assertEquals("买 opens the shop", 1, h.game.state);
        int[] goods = {1, 2, 4, 10, 11, 12, 13};
        assertEquals(goods.length, h.game.shop.items.size());
        for (int i = 0; i < goods.length; i++) {
            assertEquals(goods[i], ((Item) h.game.shop.items.elementAt(i)).id);
        }
        Item herb = Assets.getItem(1);
        // With 25 money, 药草 costs 10 and leaves 15. At 5 money the buy is refused with 买不起了 and
        // nothing changes.
        h.game.money = 25;
        assertNull(confirm(h));
        assertEquals("price taken", 15, h.game.money);
        assertEquals(1, herb.quantity);
        h.game.money = 5;
        assertEquals("买不起了", confirm(h));
        assertEquals(5, h.game.money);
        assertEquals(1, herb.quantity);
        h.game.money = 100;
        // At MAX_HELD the refusal is 东西太多了 even with enough money, and nothing is charged.
        herb.quantity = Assets.MAX_HELD;
        assertEquals("东西太多了", confirm(h));
        assertEquals("nothing charged", 100, h.game.money);
        assertEquals(Assets.MAX_HELD, herb.quantity);
        h.press(Harness.SOFT_RIGHT);
        h.tickUntilScene(4, 0);
        assertEquals("back returns to the map", 4, h.game.state);
    }

    @Test
    public void theSellListShowsWhatIsHeldPaysHalfAndDropsRowsAllEquipped() throws Exception {
        Harness h = onMap();
        Fighter hero = (Fighter) h.game.party.elementAt(0);
        // One of item 1 is held, two of item 10 with one worn, and item 11 worn. Item 11 is not
        // listed because every one held is worn.
        Assets.addItem(1, 1);
        Assets.addItem(10, 2);
        Assets.addItem(11, 1);
        hero.equip(Assets.getItem(10), true);
        hero.equip(Assets.getItem(11), true);
        Sprite oldMan = h.game.map.findSpriteById(1);
        // Sets talker, then runs the sprite's first script directly instead of walking to the
        // sprite.
        h.game.talker = oldMan;
        h.game.runScript((Object[]) oldMan.scripts[0]);
        // Option 1 is 卖.
        answer(h, 1);
        assertFalse("卖 opens the sell list", ShopScreen.buying);
        assertEquals("the worn 皮帽 is not offered", 2, h.game.shop.items.size());
        assertEquals(1, ((Item) h.game.shop.items.elementAt(0)).id);
        assertEquals(10, ((Item) h.game.shop.items.elementAt(1)).id);
        h.press(Harness.DOWN);
        assertNull(confirm(h));
        // Selling one 木剑 pays half of 30, so 15. The one left is worn, so its row goes.
        assertEquals("half of 30", 15, h.game.money);
        assertEquals(1, Assets.getItem(10).quantity);
        assertEquals(1, Assets.getItem(10).equippedCount);
        assertEquals("the last 木剑 is worn: its row goes", 1, h.game.shop.items.size());
        // The 药草 then sells for 5, half of its price of 10, bringing money to 20 and emptying the
        // list.
        assertNull(confirm(h));
        assertEquals(20, h.game.money);
        assertEquals(0, h.game.shop.items.size());
        h.press(Harness.SOFT_RIGHT);
        h.tickUntilScene(4, 0);
        assertEquals(4, h.game.state);
    }
}
