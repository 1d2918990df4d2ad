/*
 * Tests Fighter mostly without a battle scene. act runs one action between two units in a two-slot
 * ring buffer and returns the target's hp change, and pops checks the exact queue of reactions the
 * target is left with. The last test drives the target menu through BattleTest's helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The unit rules: hits, misses, statuses, the command queue and the choice of targets. */
public class FighterTest {
    @After
    public void chances() {
        GameUtil.statusPassChance = 30;
    }

    /** a does action (1 attack, 2 spell id) on d, both of kind 0; returns d's hp change. */
    private static int act(Fighter a, Fighter d, int action, int id) {
        RingBuffer both = new RingBuffer(2);
        both.add(a);
        both.add(d);
        // d gets index 1, matching its place in the buffer and the 1 passed to startAction.
        d.battleIndex = 1;
        // Reviving d lets the same target be used for several calls in a row.
        d.isDefeated = false;
        int hp = d.getStat(3, 0);
        a.startAction(action, both, 1, false, id);
        // The cap of 60 updates keeps an action that never ends from hanging the test.
        for (int i = 0; i < 60 && a.actionActive; i++) {
            a.update();
        }
        return d.getStat(3, 0) - hp;
    }

    private static void pops(Fighter f, int... actions) {
        for (int action : actions) {
            assertTrue(f.nextAction());
            assertEquals(action, f.actionType);
        }
        assertFalse("nothing else queued", f.nextAction());
    }

    @Test
    public void attackMissesByEvasionElseItsHitPlaysBeforeItsNumberAndPassesStatuses() {
        new Harness();
        Fighter a = new Fighter(0, false);
        Fighter d = new Fighter(0, false);
        d.setStat(10, 3, 100, true);
        // The miss leaves only action 7 queued on d.
        assertEquals("evasion 100 always misses", 0, act(a, d, 1, 0));
        pops(d, 7);
        // Status 14 at -2 lets one hit through and is then cleared to 0.
        d.statusValues[14] = -2;
        int hit = act(a, d, 1, 0);
        assertTrue("12*20/7*61/100 = 20, doubled on a 10% roll: " + hit, hit == -20 || hit == -40);
        assertEquals("status 14 beat evasion for one hit", 0, d.statusValues[14]);
        assertTrue(d.nextAction());
        assertEquals(6, d.actionType);
        assertTrue(d.nextAction());
        assertEquals(4, d.actionType);
        // The reactions come as 6 then 4, and the second one carries the hp lost.
        assertEquals("the number shown is the hp lost", hit, d.commandArg);
        assertFalse(d.nextAction());
        d.setStat(10, 3, 0, true);
        d.setStat(3, 0, 60, true);
        GameUtil.statusPassChance = 100;
        // With pass chance 100 and the attacker's status 2 at 3, the hit sets d's slot 12 to -3.
        // tickStatus(false) then counts it up by one, and tickStatus(true) clears it.
        a.statusValues[2] = 3;
        act(a, d, 1, 0);
        assertEquals("the attacker's status 2 lands in slot 12 as a timer", -3, d.statusValues[12]);
        d.tickStatus(false);
        assertEquals(-2, d.statusValues[12]);
        d.tickStatus(true);
        assertEquals(0, d.statusValues[12]);
    }

    @Test
    public void spellsCostMpHealUpToTheMaximumAndOnlyHarmKnocksBack() {
        new Harness();
        Fighter a = new Fighter(0, false);
        Fighter d = new Fighter(0, false);
        d.setStat(10, 3, 0, true);
        d.setStat(3, 0, 50, true);
        assertEquals("治疗 40 stops at the maximum 60", 10, act(a, d, 2, 22));
        assertEquals("20 mp - 4", 16, a.getStat(5, 0));
        // A heal queues only 4, without the knockback 6.
        pops(d, 4);
        d.setStat(2, 3, 200, true);
        d.setStat(3, 0, 200, true);
        assertEquals("火球: 10*-30*28*61 / (6*1000)", -85, act(a, d, 2, 21));
        assertEquals(11, a.getStat(5, 0));
        // Harm queues knockback 6 before the number 4, and 16 mp less 5 leaves 11.
        pops(d, 6, 4);
    }

    @Test
    public void attackListsTheLivingMonstersTheMarkFollowsTheCursorAndTheChosenIsHit() {
        Harness h = BattleTest.fight("0", "1", "1", "1");
        Fighter a = BattleTest.unit(h, 1);
        Fighter b = BattleTest.unit(h, 2);
        Fighter c = BattleTest.unit(h, 3);
        c.setStat(10, 3, 0, true);
        BattleTest.turn(h);
        // b is defeated just before the list opens, so the cursor skips it.
        b.isDefeated = true;
        BattleTest.press(h, Harness.FIRE);
        BattleTest.tick(h, 1);
        assertTrue(a.showMark);
        // DOWN moves the mark from a to c, skipping b, and the next DOWN wraps back to a.
        BattleTest.press(h, Harness.DOWN);
        assertTrue(c.showMark);
        assertFalse(a.showMark || b.showMark);
        BattleTest.press(h, Harness.DOWN);
        assertTrue("the fallen one is not listed", a.showMark);
        BattleTest.press(h, Harness.DOWN);
        // The third DOWN returns to c, which FIRE attacks. a is never hit and keeps its 30 hp.
        BattleTest.press(h, Harness.FIRE);
        assertFalse("marks cleared", c.showMark);
        BattleTest.tick(h, 30);
        assertTrue(c.getStat(3, 0) < 30);
        assertEquals(30, a.getStat(3, 0));
    }
}
