/*
 * Drives whole battles through a Harness one tick at a time, turning key presses into Canvas key
 * codes. The static helpers keep shown, a log of the message box texts seen, and read private
 * BattleView fields by reflection. Each test starts from story or fight and sets stats and
 * statuses so that random rolls cannot change the outcome. It then ticks until a scene comes up
 * and compares the messages, stats and music track it finds.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Battles as Game and BattleView join them: start, turns, monsters, the end. */
public class BattleTest {
    @After
    public void chances() {
        // Tests raise these chances to 100 to make a roll certain. Resetting the statics after
        // each test keeps that raised chance out of the next test.
        GameUtil.escapeChance = 60;
        GameUtil.monsterFleeChance = 5;
        GameUtil.statusPassChance = 30;
    }

    /** Every message box text shown, in order, as the ticks below see them. */
    static final List<String> shown = new ArrayList<String>();
    /**
     * True when the previous tick saw an open box, so a text repeated across ticks is logged only
     * once.
     */
    private static boolean open;

    static void tick(Harness h, int n) {
        for (int i = 0; i < n; i++) {
            h.tick(1);
            String text = h.said();
            // A text is added when a box opens or its text changes: ticks that see null, A, A, B,
            // null, A log A, B, A.
            if (text != null && (!open || !text.equals(shown.get(shown.size() - 1)))) {
                shown.add(text);
            }
            open = text != null;
        }
    }

    static void press(Harness h, int key) {
        // key indexes up, right, down, left, fire, and getKeyCode turns that game action into the
        // code keyPressed expects.
        int code = h.canvas.getKeyCode(new int[] {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE}[key]);
        h.canvas.keyPressed(code);
        tick(h, 1);
        // Each press therefore advances two ticks, one with the key held and one after it is
        // released.
        h.canvas.keyReleased(code);
        tick(h, 1);
    }

    /** A new story, on its first map. */
    static Harness story() {
        Harness h = ShopTest.onMap();
        // shown and open are static, so they are cleared here to keep a previous test's messages
        // out.
        shown.clear();
        open = false;
        return h;
    }

    /** A script's fight against the monster kinds ids; the scene switches at the next tick. */
    static Harness fight(String mode, String... ids) {
        Harness h = story();
        // For mode 0 and ids 1, 1 the command reads fight 0 1 2 2 1 1, with the count of ids
        // placed before the ids.
        List<String> c = new ArrayList<String>(Arrays.asList("fight", mode, "1", "2", String.valueOf(ids.length)));
        c.addAll(Arrays.asList(ids));
        h.game.dispatch(c.toArray(new String[0]), false);
        return h;
    }

    static Fighter unit(Harness h, int i) {
        // units is private to BattleView, so reflection reads it. As the tests assert, the party
        // fills the first indexes and the monsters follow.
        return (Fighter) ((RingBuffer) Harness.field(h.game.battle, "units")).peekAt(i);
    }

    static Fighter hero(Harness h) {
        return (Fighter) h.game.party.elementAt(0);
    }

    static ListMenu menu(Harness h) {
        return (ListMenu) Harness.field(h.game.battle, "menu");
    }

    /** Ticks until the hero's command menu takes keys. */
    static void turn(Harness h) {
        // The loop stops after 300 ticks, so a turn that never comes fails the assertion below
        // instead of looping for ever.
        for (int i = 0; i < 300 && !(hero(h).showAura && h.game.blockCount == 0); i++) {
            tick(h, 1);
        }
        assertTrue("the hero's turn", hero(h).showAura);
    }

    /** Ticks until scene is up with no dialog or script left, FIRE turning pages; returns what was shown. */
    static List<String> until(Harness h, int scene) {
        for (int i = 0; i < 600 && !(h.game.state == scene && h.game.dialogCount == 0 && !h.game.isScriptRunning()); i++) {
            // Only a shown box that is not centered gets FIRE; every other state just ticks.
            if (h.game.messageBox.isHidden() || (Boolean) Harness.field(h.game.messageBox, "centered")) {
                tick(h, 1);
            } else {
                press(h, Harness.FIRE);
            }
        }
        // KeyState is cleared so the next step starts with no key held.
        KeyState.clearAll();
        // A copy is returned and shown is emptied, so each call reports only the texts seen since
        // the previous one.
        List<String> seen = new ArrayList<String>(shown);
        shown.clear();
        return seen;
    }

    /** Whether the frame is EndScreen's black with text where it puts it. */
    static boolean shows(Harness h, String text) {
        Image want = Image.createImage(128, 150);
        Graphics g = want.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 150);
        g.setColor(0xffffff);
        // The text is centered at x = (128 - width) / 2, so text 48 pixels wide starts at x 40.
        // Anchor 0 puts its top left corner there, with the top at y 67.
        g.drawString(text, (128 - GameUtil.textWidth(text)) / 2, 67, 0);
        int[] a = new int[128 * 150];
        int[] b = new int[128 * 150];
        want.getRGB(a, 0, 128, 0, 0, 128, 150);
        h.frame().getRGB(b, 0, 128, 0, 0, 128, 150);
        // The match is pixel for pixel, so any difference in colour, font or position fails.
        return Arrays.equals(a, b);
    }

    @Test
    public void encounterStartsABattleWithItsMusicAndFleeingRestoresTheMap() {
        Harness h = story();
        h.game.enterMap(1, 2, 5, 1);
        tick(h, 2);
        // With the counter at -1, the step right is expected to start a battle, scene 3.
        h.game.map.encounterCounter = -1;
        press(h, Harness.RIGHT);
        h.tickUntilScene(3, 0);
        assertEquals(3, h.game.state);
        assertEquals("battle music", 1, h.canvas.saveData.track);
        assertSame(hero(h), unit(h, 0));
        assertTrue("monsters joined", unit(h, 1).isMonster);
        turn(h);
        // escapeChance 100 makes the escape certain. UP then FIRE picks the escape command, as the
        // result 2 asserted below shows.
        GameUtil.escapeChance = 100;
        press(h, Harness.UP);
        press(h, Harness.FIRE);
        assertEquals(Arrays.asList("逃离战场"), until(h, 4));
        assertEquals(2, h.game.result);
        assertEquals(1, h.game.map.sceneId);
        // Track 3 after the battle's track 1 shows that the map music came back.
        assertEquals("map music again", 3, h.canvas.saveData.track);
    }

    @Test
    public void spellListDropsWhatMpCannotPayAndRefusesWhenSilencedOrEmpty() {
        Harness h = fight("0", "2");
        Fighter foe = unit(h, 1);
        // Foe evasion 0 keeps the spell from missing.
        foe.setStat(10, 3, 0, true);
        turn(h);
        Fighter hero = hero(h);
        // With 0 mp no spell is affordable, so the spell command shows a message and the menu
        // stays on list 1.
        hero.setStat(5, 0, 0, true);
        press(h, Harness.DOWN);
        press(h, Harness.FIRE);
        assertEquals(Arrays.asList("无法使用"), until(h, 3));
        assertEquals("no spell fits: back on the commands", 1, menu(h).currentList);
        // With 6 mp, status 12 at -2 first refuses the cast. Once it is back to 0, 火球 at 5 and 治疗
        // at 4 fit and 雷暴 at 8 does not.
        hero.setStat(5, 0, 6, true);
        hero.statusValues[12] = -2;
        press(h, Harness.FIRE);
        assertEquals(Arrays.asList("不能施法"), until(h, 3));
        tick(h, 2);
        assertEquals("silenced: back on the commands", 1, menu(h).currentList);
        hero.statusValues[12] = 0;
        press(h, Harness.FIRE);
        tick(h, 1);
        Vector spells = (Vector) Harness.field(h.game.battle, "magicList");
        assertEquals(2, menu(h).currentList);
        assertEquals("雷暴 costs 8", 2, spells.size());
        assertEquals("火球", ((Item) spells.elementAt(0)).name);
        assertEquals("治疗", ((Item) spells.elementAt(1)).name);
        press(h, Harness.FIRE);
        tick(h, 1);
        assertSame("火球 aims at the monsters", foe, menu(h).selected);
        press(h, Harness.FIRE);
        tick(h, 40);
        assertTrue(foe.getStat(3, 0) < 45);
        // 6 mp less 火球's cost of 5 leaves 1.
        assertEquals(1, hero.getStat(5, 0));
    }

    @Test
    public void itemListHoldsTheBattleItemsAndUsingOneHealsAndSpendsIt() {
        Harness h = fight("0", "1");
        // Of the three rows added, the assertions expect only ids 1 and 4 in the battle item list.
        Assets.addItem(1, 2);
        Assets.addItem(4, 1);
        Assets.addItem(10, 1);
        turn(h);
        Fighter hero = hero(h);
        hero.setStat(3, 0, 10, true);
        // Hero evasion 100 keeps the monster's attacks from landing while the heal is checked.
        hero.setStat(10, 3, 100, true);
        press(h, Harness.DOWN);
        press(h, Harness.DOWN);
        press(h, Harness.FIRE);
        tick(h, 1);
        Vector items = (Vector) Harness.field(h.game.battle, "itemList");
        assertEquals("no equipment", 2, items.size());
        assertEquals("药草", ((Item) items.elementAt(0)).name);
        assertEquals("法力水", ((Item) items.elementAt(1)).name);
        press(h, Harness.FIRE);
        tick(h, 1);
        assertSame("药草 is for the party", hero, menu(h).selected);
        press(h, Harness.FIRE);
        tick(h, 30);
        // 10 hp plus the 30 healed gives 40, and the 2 held drop to 1.
        assertEquals(40, hero.getStat(3, 0));
        assertEquals(1, Assets.getItem(1).quantity);
    }

    @Test
    public void anItemForAllTheFallenRaisesThePartysFallen() {
        Harness h = story();
        Fighter fallen = new Fighter(0, false);
        h.game.party.addElement(fallen);
        // Kind 3 is odd and 3 % 4 = 3 > 1, so by the kind rules the item serves the whole side of
        // the fallen.
        Assets.getItem(3).kind = 3;
        Assets.addItem(3, 1);
        h.game.dispatch(new String[] {"fight", "0", "1", "2", "1", "1"}, false);
        fallen.setStat(3, 0, 0, true);
        fallen.isDefeated = true;
        turn(h);
        press(h, Harness.DOWN);
        press(h, Harness.DOWN);
        press(h, Harness.FIRE);
        tick(h, 1);
        press(h, Harness.FIRE);
        tick(h, 1);
        assertSame(fallen, menu(h).selected);
        press(h, Harness.FIRE);
        tick(h, 30);
        assertFalse("raised", fallen.isDefeated);
        // The fallen member is raised from 0 hp to 40.
        assertEquals(40, fallen.getStat(3, 0));
    }

    @Test
    public void anOddMonsterSpellHitsTheWholeSideAndOneTargetIsDrawnFromTheSideAimedAt() throws Exception {
        Harness h = story();
        Fighter second = new Fighter(0, false);
        h.game.party.addElement(second);
        h.game.dispatch(new String[] {"fight", "0", "1", "2", "1", "2"}, false);
        // The monster is at index 2 because the hero and the second member fill indexes 0 and 1.
        Fighter tree = unit(h, 2);
        // The first loop waits for skillIndex to move on from 1 once the tree has used the skill;
        // the second loop lets its action finish.
        tree.skillIndex = 1;
        for (int i = 0; i < 2; i++) {
            unit(h, i).setStat(10, 3, 0, true);
            unit(h, i).statusValues[11] = -100;
        }
        for (int i = 0; i < 300 && tree.skillIndex == 1; i++) {
            tick(h, 1);
        }
        for (int i = 0; i < 100 && tree.actionActive; i++) {
            tick(h, 1);
        }
        assertTrue("毒雾 (kind 23) poisons the hero", hero(h).statusValues[10] < 0);
        assertTrue("and the other member", second.statusValues[10] < 0);
        java.lang.reflect.Method pick = BattleView.class.getDeclaredMethod("pickTarget", boolean.class);
        pick.setAccessible(true);
        // Thirty draws guard against a lucky random pick: with one monster, every draw must return
        // it.
        for (int i = 0; i < 30; i++) {
            assertEquals("the one monster", tree.battleIndex, pick.invoke(h.game.battle, true));
        }
    }

    @Test
    public void monstersActByThemselvesFleeOnlyInModeOneAndEachSideCountsItsFallenAndFled() {
        Harness h = fight("0", "1", "1");
        Fighter hero = hero(h);
        // 999 hp keeps the hero alive and makes any hit show as hp below 999.
        hero.setStat(2, 3, 999, true);
        hero.setStat(3, 0, 999, true);
        hero.setStat(10, 3, 0, true);
        hero.statusValues[11] = -100;
        Fighter first = unit(h, 1);
        Fighter second = unit(h, 2);
        first.drops[1] = 0;
        // Flee chance 100 makes a flee certain wherever fleeing is allowed, so mode 0 must still
        // keep both monsters.
        GameUtil.monsterFleeChance = 100;
        for (int i = 0; i < 300 && hero.getStat(3, 0) == 999; i++) {
            tick(h, 1);
        }
        assertTrue("a monster attacked", hero.getStat(3, 0) < 999);
        assertFalse("no fleeing in mode 0", first.finished || second.finished);
        first.setStat(3, 0, 0, true);
        first.isDefeated = true;
        int hp = hero.getStat(3, 0);
        for (int i = 0; i < 300 && hero.getStat(3, 0) == hp; i++) {
            tick(h, 1);
        }
        assertEquals("the one left fights on", 3, h.game.state);
        // In mode 1 the remaining monster flees. The first monster's drop chance of 0 gives no
        // item message, and the fled one adds nothing.
        h.game.mode = 1;
        assertEquals("the fled one pays nothing", Arrays.asList("得到8\\d", "得到12点经验"), until(h, 4));
        assertTrue(second.finished);
        assertEquals("the party won", 1, h.game.result);
    }

    @Test
    public void winningPaysDropsAndLevelsUpLineByLineThenReturnsToTheMap() {
        Harness h = fight("0", "1");
        tick(h, 1);
        assertEquals(3, h.game.state);
        assertEquals("battle music", 1, h.canvas.saveData.track);
        Fighter wolf = unit(h, 1);
        wolf.setStat(10, 3, 0, true);
        // Drop chance 100 makes the 药草 drop certain.
        wolf.drops[1] = 100;
        Fighter hero = hero(h);
        // 30 experience plus the wolf's 12 reaches 42, past the 40 needed, and the level and stat
        // assertions below trace the result.
        hero.setStat(1, 0, 30, true);
        turn(h);
        press(h, Harness.FIRE);
        press(h, Harness.FIRE);
        assertEquals(Arrays.asList("得到 药草", "得到8\\d", "阿明升级了", "得到12点经验"), until(h, 4));
        assertEquals(1, h.game.result);
        assertEquals(8, h.game.money);
        assertEquals(1, Assets.getItem(1).quantity);
        assertEquals(2, hero.getStat(0, 0));
        assertEquals("42 - 40 carried over", 2, hero.getStat(1, 0));
        assertEquals("60 + class 1's 12", 72, hero.getStat(2, 0));
        assertEquals("refilled", 72, hero.getStat(3, 0));
        assertEquals("20 + 4", 24, hero.getStat(4, 3));
        assertEquals("72 / 10 + 1", 8, hero.getStat(6, 0));
        assertEquals("map music", 3, h.canvas.saveData.track);
    }

    @Test
    public void losingShowsDefeatThenEndScreenAndTheGameRestarts() {
        Harness h = fight("0", "1");
        Fighter hero = hero(h);
        // With 1 hp and evasion 0, a single hit ends the battle in defeat.
        hero.setStat(3, 0, 1, true);
        hero.setStat(10, 3, 0, true);
        hero.statusValues[11] = -100;
        assertEquals(Arrays.asList("战斗失败"), until(h, 0));
        assertEquals(0, h.game.result);
        assertEquals(2, h.game.sceneArg);
        assertTrue(shows(h, "游戏结束"));
        // The restart is requested between 26 and 31 ticks after until returns.
        tick(h, 25);
        assertFalse((Boolean) Harness.field(h.canvas, "restartRequested"));
        tick(h, 6);
        assertTrue("30 ticks on", (Boolean) Harness.field(h.canvas, "restartRequested"));
        // Running the task acts on the request and puts a new Game in place.
        h.canvas.gameTask.run();
        assertNotSame(h.game, h.canvas.game);
    }

    @Test
    public void stageZeroTwoFromAScriptShowsTheClearedEnding() {
        Harness h = story();
        h.game.runScript(new Object[] {new String[] {"stage", "0", "2"}});
        h.tickUntilScene(0, 2);
        assertTrue(shows(h, "游戏通关"));
        assertFalse(shows(h, "游戏结束"));
    }
}
