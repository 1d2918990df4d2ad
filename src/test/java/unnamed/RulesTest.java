/*
 * Tests lower-level rules without whole scenes: KeyState's press edges and held state on raw
 * codes, ListMenu's cursor wrap, descent and return through its history, its row drawing, and the
 * message box's paging and choice clamping.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules of the menus, the keys and the message box. */
public class RulesTest {
    private static void key(int code, boolean down) {
        // Note that setKey takes its arguments as (down, code), the reverse of this helper.
        KeyState.setKey(down, code);
    }

    @Test
    public void keyStateCountsATapOnceAndHeldKeysOnlyWhileHeld() {
        KeyState.clearAll();
        // As the checks show, code 6 maps to index 2 and -6 to index 5. consumePress(i, true)
        // takes a press edge once, while consumePress(i, false) reports a key still held.
        key(6, true);
        key(6, false);
        assertFalse("a released tap is not held", KeyState.consumePress(2, false));
        key(6, true);
        key(6, false);
        assertTrue("the tap's edge counts once", KeyState.consumePress(2, true));
        assertFalse(KeyState.consumePress(2, true));
        key(-6, true);
        assertTrue(KeyState.consumePress(5, false));
        assertTrue("still held", KeyState.consumePress(5, false));
        // clearAll also drops the unknown code 42, and index -1 simply answers false.
        KeyState.setKey(true, 42);
        KeyState.clearAll();
        assertFalse(KeyState.consumePress(5, true));
        assertFalse(KeyState.consumePress(-1, true));
    }

    private static int step(ListMenu menu, int code) {
        // Each step clears the keys, presses one code and reads the action. It then runs one idle
        // handleKeys with nothing down.
        KeyState.clearAll();
        if (code != 0) {
            key(code, true);
        }
        int action = menu.handleKeys();
        KeyState.clearAll();
        menu.handleKeys();
        return action;
    }

    @Test
    public void listMenuDescendsIntoTheRowsListAndBackRestoresTheCursor() {
        new Harness();
        Vector top = new Vector();
        Vector sub = new Vector();
        // The last array gives each row's menuId. Only c, with 2, opens list 2.
        GameUtil.fillMenu(top, new String[] {"a", "b", "c"}, null, new int[] {0, 0, 2});
        GameUtil.fillMenu(sub, new String[] {"x", "y"}, null, null);
        ListMenu menu = new ListMenu(new Vector[] {null, top, sub});
        // Code 1 from row 0 wraps to row 2 with action 1. Code 8 on c returns 2, enters list 2,
        // and records list 1, cursor 2 and row c at depth 1.
        assertEquals(1, step(menu, 1));
        assertEquals("wraps upward", 2, menu.cursor);
        assertEquals(2, step(menu, 8));
        assertEquals(2, menu.currentList);
        assertEquals(1, menu.getHistoryId(1));
        assertEquals(2, menu.getCursorValue(1));
        assertSame(top.elementAt(2), menu.getHistoryItem(1));
        // -7 goes back with action 3 and puts the cursor back on row 2. A second back at list 1
        // changes nothing.
        assertEquals(3, step(menu, -7));
        assertEquals(1, menu.currentList);
        assertEquals(2, menu.cursor);
        step(menu, -7);
        assertEquals("back at the top stays", 1, menu.currentList);
        // Code 6 wraps from row 2 down to row 0, whose menuId 0 makes code 8 choose without
        // descending.
        step(menu, 6);
        assertEquals(2, step(menu, 8));
        assertEquals("a row with menuId 0 opens nothing", 1, menu.currentList);
    }

    @Test
    public void listMenuDrawsEachRowsCardOnItsOwnRow() {
        Harness h = new Harness();
        Vector rows = new Vector();
        Assets.fillItems(new short[] {1, 2}, rows, 0);
        ListMenu menu = new ListMenu(new Vector[] {null, rows});
        Image img = Image.createImage(128, 150);
        // An empty anonymous Screen over the game is enough to paint into. Row 1, item 2, has its
        // card one rowHeight below cellY.
        menu.paint(new Screen(h.game) {}, img.getGraphics(), 2, 100);
        assertEquals("灵药's card", 0x78c878, Harness.pixel(img, menu.cellX + 1, menu.cellY + FontConfig.rowHeight + 3));
    }

    @Test
    public void messageBoxPagesTwoLinesAndClosesAfterTheLastPage() {
        Harness h = new Harness();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append('字');
        }
        // Forty characters need more than one two-line page. 60 ticks around each FIRE let a page
        // finish showing.
        h.game.showMessage(-1, text.toString(), null, false);
        assertEquals(1, h.game.dialogCount);
        h.tick(60);
        int pages = 0;
        while (h.game.dialogCount > 0 && pages < 20) {
            assertFalse(h.game.messageBox.isHidden());
            h.press(Harness.FIRE);
            h.tick(60);
            pages++;
        }
        assertTrue("more than one page", pages > 1);
        assertEquals(0, h.game.blockCount);
    }

    @Test
    public void messageBoxChoiceMovesWithinItsOptionsAndLandsInChoice() {
        Harness h = new Harness();
        h.game.showMessage(-1, "选", "是|否|再说", false);
        h.tick(10);
        // With three options, LEFT at 0 stays at 0 and three RIGHT presses stop at 2 instead of
        // wrapping. With two options, LEFT stays at 0.
        h.press(Harness.LEFT);
        h.press(Harness.RIGHT);
        h.press(Harness.RIGHT);
        h.press(Harness.RIGHT);
        h.press(Harness.FIRE);
        assertEquals("clamped at the last option", 2, h.game.choice);
        h.game.showMessage(-1, "选", "是|否", false);
        h.tick(10);
        h.press(Harness.LEFT);
        h.press(Harness.FIRE);
        assertEquals("clamped at the first option", 0, h.game.choice);
    }
}
