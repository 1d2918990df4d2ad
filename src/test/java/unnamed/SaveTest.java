/*
 * Saves and loads through the system entry of the party menu, and continues from the title menu.
 * assertRestored expects the map, square, money, worn weapon and stat bonus set up in the second
 * test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** 保存进度 and 读取进度 in the system menu, and 继续游戏 on the title menu. */
public class SaveTest {
    private static String system(Harness h, int entry) throws Exception {
        // Row 4 of the party menu opens the system submenu, where entry 0 saves and entry 1 loads.
        // The message shown is returned.
        h.press(Harness.SOFT_LEFT);
        h.tickUntilScene(2, 0);
        ShopTest.pick(h, 4);
        return ShopTest.pick(h, entry);
    }

    private static void assertRestored(Harness h) {
        Sprite hero = h.game.map.findSpriteById(0);
        assertEquals("the map", 0, h.game.map.sceneId);
        assertEquals("the square", 3, hero.tileX);
        assertEquals(4, hero.tileY);
        assertEquals(77, h.game.money);
        Fighter f = (Fighter) h.game.party.elementAt(0);
        assertEquals("the weapon worn", 10, f.equipment[0]);
        assertEquals(1, Assets.getItem(10).equippedCount);
        assertEquals(2, Assets.getItem(10).quantity);
        assertEquals("its bonus", 17, f.getStat(6, 3));
    }

    @Test
    public void saveIsRefusedWhereEncountersHappenAndLoadWithoutASaveIsInvalid() throws Exception {
        Harness h = ShopTest.onMap();
        assertEquals("无效存档", system(h, 1));
        assertEquals(2, h.game.state);
        h.press(Harness.SOFT_RIGHT);
        h.press(Harness.SOFT_RIGHT);
        h.tickUntilScene(4, 0);
        // enterMap(1, 2, 5, 1) moves to map 1, where saving is refused and no save1 record is
        // written.
        h.game.enterMap(1, 2, 5, 1);
        h.tickUntilScene(4, 0);
        assertEquals("此处不行", system(h, 0));
        assertNull("nothing written", GameUtil.readRecord("save1"));
    }

    @Test
    public void aSavedGameLoadsBackThroughTheSystemMenuAndThroughContinue() throws Exception {
        Harness h = ShopTest.onMap();
        // From (2,3), one step RIGHT and one DOWN put the hero on (3,4) before saving. The later
        // LEFT step must be undone by loading.
        h.press(Harness.RIGHT);
        h.tick(20);
        h.press(Harness.DOWN);
        h.tick(20);
        h.game.money = 77;
        Assets.addItem(10, 2);
        Fighter hero = (Fighter) h.game.party.elementAt(0);
        hero.equip(Assets.getItem(10), true);
        assertEquals("存档完成", system(h, 0));
        h.tickUntilScene(4, 0);
        assertEquals("back on the map", 4, h.game.state);
        // Money and the weapon are changed after saving, so the load must bring back 77 and the
        // worn item 10.
        h.game.money = 0;
        hero.equip(Assets.getItem(10), false);
        h.press(Harness.LEFT);
        h.tick(20);
        system(h, 1);
        h.tickUntilScene(4, 0);
        assertRestored(h);
        // keepRecords keeps save1, so title entry 1 loads the same state into a fresh game.
        Harness next = new Harness(true);
        next.tickUntilScene(0, 1);
        next.choose(1);
        next.tickUntilScene(4, 0);
        assertRestored(next);
    }
}
