/*
 * Drives the party menu, opened with the left soft key on the first map, through its stats page,
 * item view, equipment, item use, sound and return-to-title entries. Members and items are added
 * directly through Fighter and Assets. Rows are chosen with ShopTest.pick, and the menu's private
 * row vectors are read by reflection. currentList 1 is the top list, and the history keeps what
 * was chosen at each depth.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The party menu opened with the left soft key on the map. */
public class PartyMenuTest {
    static ListMenu menu(Harness h) throws Exception {
        // The ListMenu is a private field of partyMenu and is read by reflection.
        return (ListMenu) Harness.field(h.game.partyMenu, "menu");
    }

    /** The map with the party menu opened by the left soft key. */
    static Harness opened() throws Exception {
        Harness h = ShopTest.onMap();
        // The key is held for three ticks before release. The asserts then show that the press
        // opened the menu without also choosing a row, since the list is still 1.
        h.canvas.keyPressed(-6);
        h.tick(3);
        h.canvas.keyReleased(-6);
        h.tickUntilScene(2, 0);
        assertEquals("the left soft key opens the party menu", 2, h.game.state);
        assertEquals("and is not taken as a choice too", 1, menu(h).currentList);
        return h;
    }

    private static Vector rows(Harness h, String list) throws Exception {
        return (Vector) Harness.field(h.game.partyMenu, list);
    }

    private static Fighter recruit(Harness h) {
        // A second member appended straight to party, so that member lists have two rows.
        Fighter second = new Fighter(0, false);
        second.displayName = "阿亮";
        h.game.party.addElement(second);
        return second;
    }

    @Test
    public void statsPageShowsTheChosenMemberItemViewListsAllHeldAndBackLeaves() throws Exception {
        Harness h = opened();
        Fighter second = recruit(h);
        Assets.addItem(1, 2);
        Assets.addItem(10, 1);
        ((Fighter) h.game.party.elementAt(0)).equip(Assets.getItem(10), true);
        Assets.addItem(2, 1);
        // Before the stats page, the bottom-right pixel is not the panel colour, so the later
        // check shows the page covers the whole screen.
        assertTrue(Harness.pixel(h.frame(), 125, 147) != GameUtil.panelColor);
        // Row 0 opens the member list, and row 1 there chooses the second member, whose Fighter is
        // recorded at history depth 1.
        ShopTest.pick(h, 0);
        ShopTest.pick(h, 1);
        assertEquals("角色属性 opens the stats page", 7, menu(h).currentList);
        assertSame(second, menu(h).getHistoryItem(1));
        assertEquals("drawn over the whole screen", GameUtil.panelColor, Harness.pixel(h.frame(), 125, 147));
        // Two back presses climb from the stats page to list 1.
        h.press(Harness.SOFT_RIGHT);
        h.press(Harness.SOFT_RIGHT);
        assertEquals(1, menu(h).currentList);
        ShopTest.pick(h, 3);
        Vector all = rows(h, "itemList");
        // Items 1, 2 and 10 are listed in id order, with 10 included although the hero wears it.
        assertEquals("道具查看 lists everything held, worn too", 3, all.size());
        assertEquals(1, ((Item) all.elementAt(0)).id);
        assertEquals(2, ((Item) all.elementAt(1)).id);
        assertEquals(10, ((Item) all.elementAt(2)).id);
        h.press(Harness.SOFT_RIGHT);
        h.press(Harness.SOFT_RIGHT);
        h.tickUntilScene(4, 0);
        assertEquals("back returns to the map", 4, h.game.state);
    }

    private static short[][] snapshot(Fighter f) {
        // Copies every stats row plus statusValues into one extra slot, so that later comparisons
        // are against values and not the live arrays.
        short[][] all = new short[f.stats.length + 1][];
        for (int i = 0; i < f.stats.length; i++) {
            all[i] = (short[]) ((short[]) f.stats[i]).clone();
        }
        all[f.stats.length] = (short[]) f.statusValues.clone();
        return all;
    }

    @Test
    public void equipmentOffersTheSlotsItemsTheClassMayWearEquipsAndUnequipsExactly() throws Exception {
        Harness h = opened();
        Fighter hero = (Fighter) h.game.party.elementAt(0);
        Fighter knight = recruit(h);
        // Job 3 is the class that item 15 requires, so the hero is not offered it but the knight
        // is.
        knight.job = 3;
        Assets.addItem(10, 1);
        Assets.addItem(15, 1);
        Assets.addItem(11, 1);
        short[][] bare = snapshot(hero);
        // Row 1 opens equipment, row 0 chooses the hero, and the next row 0 chooses the first of
        // the five slots.
        ShopTest.pick(h, 1);
        ShopTest.pick(h, 0);
        assertEquals("the five slots", 5, rows(h, "slotList").size());
        ShopTest.pick(h, 0);
        Vector offered = rows(h, "itemList");
        assertEquals("unequip, then 木剑 only: 铁剑 is for class 3", 2, offered.size());
        assertEquals("卸下装备", ((Item) offered.elementAt(0)).name);
        assertSame(Assets.getItem(10), offered.elementAt(1));
        ShopTest.pick(h, 1);
        assertEquals(10, hero.equipment[0]);
        assertEquals(1, Assets.getItem(10).equippedCount);
        // Checks the stat at row 6, column 3 against the snapshot taken before equipping: it must
        // be 5 higher.
        assertEquals("攻击+5", bare[6][3] + 5, hero.getStat(6, 3));
        ShopTest.pick(h, 0);
        // With 木剑 worn, only the unequip row is left. Picking it sets equipment[0] back to 0 and
        // equippedCount back to 0.
        assertEquals("the worn 木剑 is not offered again", 1, rows(h, "itemList").size());
        ShopTest.pick(h, 0);
        assertEquals(0, hero.equipment[0]);
        assertEquals(0, Assets.getItem(10).equippedCount);
        short[][] after = snapshot(hero);
        // Every row must match the bare snapshot, so equip then unequip leaves no remainder in any
        // stat.
        for (int i = 0; i < bare.length; i++) {
            assertArrayEquals("stats restored exactly", bare[i], after[i]);
        }
        h.press(Harness.SOFT_RIGHT);
        // Back once to the member list, then row 1 picks the knight and row 0 picks its first
        // slot.
        ShopTest.pick(h, 1);
        ShopTest.pick(h, 0);
        assertEquals("class 3 may wear 铁剑 too", 3, rows(h, "itemList").size());
        assertSame(Assets.getItem(15), rows(h, "itemList").elementAt(2));
    }

    @Test
    public void usingAnItemHealsOneMemberOrTheWholePartyAndTakesOne() throws Exception {
        Harness h = opened();
        Fighter hero = (Fighter) h.game.party.elementAt(0);
        Fighter second = recruit(h);
        Assets.addItem(1, 2);
        Assets.addItem(2, 1);
        // Both members start at 5 in stat (3,0) so that the heals can be measured.
        hero.setStat(3, 0, 5, true);
        second.setStat(3, 0, 5, true);
        ShopTest.pick(h, 2);
        assertEquals(2, rows(h, "itemList").size());
        ShopTest.pick(h, 0);
        ShopTest.pick(h, 1);
        // 5 + 30 = 35 for the chosen member only, and one of the two 药草 is used.
        assertEquals("药草 heals the member chosen", 35, second.getStat(3, 0));
        assertEquals(5, hero.getStat(3, 0));
        assertEquals(1, Assets.getItem(1).quantity);
        // Row 1 of the item list is 灵药, whose target list offers only the whole-party row.
        ShopTest.pick(h, 1);
        Vector targets = rows(h, "heroList");
        assertEquals("灵药 is for the whole party", 1, targets.size());
        assertEquals("全体使用", ((Item) targets.elementAt(0)).name);
        ShopTest.pick(h, 0);
        // The hero goes from 5 to 55, while the second member, at 35, stops at 60 instead of 85. A
        // single 灵药 is used for both, leaving one item row.
        assertEquals(55, hero.getStat(3, 0));
        assertEquals("capped at the most", 60, second.getStat(3, 0));
        assertEquals("one taken for the whole party", 0, Assets.getItem(2).quantity);
        assertEquals(1, rows(h, "itemList").size());
    }

    @Test
    public void soundSettingTogglesTheMusicAndReturnToTitleStopsItAndRestarts() throws Exception {
        Harness h = opened();
        assertTrue(h.canvas.saveData.isPlaying());
        // Row 4 and then row 2 reach the sound option, which reads 关闭 while the music plays.
        ShopTest.pick(h, 4);
        ShopTest.pick(h, 2);
        assertEquals("关闭", ((Item) rows(h, "optionList").elementAt(0)).name);
        ShopTest.pick(h, 0);
        assertTrue(h.canvas.saveData.muted);
        assertFalse(h.canvas.saveData.isPlaying());
        // The first byte of the sound record follows the setting: 0 when muted, 1 when playing.
        assertEquals(0, GameUtil.readRecord("sound")[0]);
        ShopTest.pick(h, 0);
        assertEquals("打开", ((Item) rows(h, "optionList").elementAt(0)).name);
        ShopTest.pick(h, 0);
        assertFalse(h.canvas.saveData.muted);
        assertTrue("the map's track plays again", h.canvas.saveData.isPlaying());
        assertEquals(3, h.canvas.saveData.track);
        assertEquals(1, GameUtil.readRecord("sound")[0]);
        ShopTest.pick(h, 1);
        assertFalse("返回主菜单 stops the music", h.canvas.saveData.isPlaying());
        // Running the timer task again builds a new Game for the title, which is then ticked by
        // hand in the same way Harness does.
        h.canvas.gameTask.run();
        Game title = h.canvas.game;
        assertNotSame(h.game, title);
        for (int i = 0; i < 200 && !(title.state == 0 && title.sceneArg == 1); i++) {
            title.tick();
            title.draw(Harness.graphics());
        }
        assertEquals(1, title.sceneArg);
        assertEquals(0, h.canvas.saveData.track);
    }
}
