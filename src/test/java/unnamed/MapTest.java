/*
 * Checks the first map, reached through the title menu's first entry: the opening placement and
 * music, walking, walls and view clamping, talking and its choice, trigger squares, scene switches
 * and scripts pausing for dialogs. Every test starts from newStory, which ends in state 4 with
 * sprite 2 frozen so that its moves cannot disturb paths or tiles.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
    /** The title menu's 新的故事, with the wandering child held still. */
    static Harness newStory() {
        Harness h = new Harness();
        h.tickUntilScene(0, 1);
        h.choose(0);
        h.tickUntilScene(4, 0);
        // Clearing behavior stops sprite 2 from moving on its own, so walking paths stay
        // repeatable.
        h.game.map.findSpriteById(2).behavior = null;
        return h;
    }

    static Sprite hero(Harness h) {
        return h.game.map.findSpriteById(0);
    }

    /** Presses dir steps times, each until the hero stands still. */
    static void walk(Harness h, int dir, int steps) {
        for (int i = 0; i < steps; i++) {
            h.press(dir);
            // Waits up to 20 ticks for the step to finish and for any blocking overlay to clear
            // before the next press.
            for (int t = 0; t < 20 && (hero(h).isMoving() || h.game.blockCount > 0); t++) {
                h.tick(1);
            }
        }
    }

    @Test
    public void newStoryRunsTheOpeningScriptOntoTheFirstMapWithMusic() {
        Harness h = newStory();
        assertEquals(0, h.game.map.sceneId);
        assertEquals("the hero is added last", hero(h), h.game.map.sprites.lastElement());
        assertEquals(2, hero(h).tileX);
        assertEquals(3, hero(h).tileY);
        assertEquals("mappic_0", h.game.map.mapImageName);
        assertNotNull(Assets.getImage("mappic_0"));
        assertFalse("the opening line shows", h.game.messageBox.isHidden());
        assertTrue(h.canvas.saveData.isPlaying());
        assertEquals(3, h.canvas.saveData.track);
    }

    @Test
    public void arrowsWalkTheHeroWallsStopItAndTheViewFollowsWithinTheMap() {
        Harness h = newStory();
        h.closeDialogs();
        walk(h, Harness.UP, 3);
        // The hero starts on row 3, and three UP presses end on row 1, so the third press met the
        // wall. The view has not scrolled while the top-left corner is in view.
        assertEquals("the wall row stops the hero", 1, hero(h).tileY);
        assertEquals(Harness.UP, hero(h).direction);
        assertEquals(0, h.game.map.offsetX);
        assertEquals(0, h.game.map.offsetY);
        // From (2,1), six steps right and seven down reach (8,8). The view offsets stop at screen
        // size minus map size, 128-160 = -32 and 150-192 = -42, rather than following further.
        walk(h, Harness.RIGHT, 6);
        walk(h, Harness.DOWN, 7);
        assertEquals(8, hero(h).tileX);
        assertEquals(8, hero(h).tileY);
        assertEquals("clamped at the right edge", 128 - 160, h.game.map.offsetX);
        assertEquals("clamped at the bottom edge", 150 - 192, h.game.map.offsetY);
        // Four ticks are expected to change the animation frame stored at index 1.
        byte before = h.game.map.animFrames[1];
        h.tick(4);
        assertTrue("the water tile animates", before != h.game.map.animFrames[1]);
    }

    @Test
    public void talkingToACharacterRunsItsScriptAndTheChoiceLandsInChoice() {
        Harness h = newStory();
        h.closeDialogs();
        walk(h, Harness.RIGHT, 2);
        assertEquals("the character blocks the way", 4, hero(h).tileX);
        // The hero stands at column 4 beside sprite 1. FIRE talks to it, and it turns LEFT to face
        // the hero.
        h.press(Harness.FIRE);
        h.tick(10);
        assertEquals(1, h.game.dialogCount);
        assertSame(h.game.map.findSpriteById(1), h.game.talker);
        assertEquals("turns to the hero", Harness.LEFT, h.game.talker.direction);
        // Two RIGHT presses move the answer cursor from option 0 to option 2, which FIRE stores in
        // game.choice.
        h.press(Harness.RIGHT);
        h.press(Harness.RIGHT);
        h.press(Harness.FIRE);
        h.tick(3);
        assertEquals(2, h.game.choice);
        assertEquals("不用 opens no shop", 4, h.game.state);
        assertFalse(h.game.isScriptRunning());
    }

    @Test
    public void steppingOnATriggerSquareRunsItsCommandsInOrder() {
        Harness h = newStory();
        h.closeDialogs();
        // From (2,3), six steps down and four right leave the hero at (6,9). The next step onto
        // (7,9) enters the trigger square that the lookup test checks.
        walk(h, Harness.DOWN, 6);
        walk(h, Harness.RIGHT, 4);
        assertFalse(Assets.hasEvent(1));
        walk(h, Harness.RIGHT, 1);
        h.tick(1);
        assertTrue("event 1 runs first", Assets.hasEvent(1));
        // Polls up to 40 ticks because the message opens only after the closing transition ends.
        for (int i = 0; i < 40 && h.game.dialogCount == 0; i++) {
            h.tick(1);
        }
        assertEquals("info waits for the closing iris", 1, h.game.dialogCount);
        h.closeDialogs();
        for (int i = 0; i < 40 && h.game.isScriptRunning(); i++) {
            h.tick(1);
        }
        h.tick(10);
        assertEquals(0, h.game.blockCount);
        assertFalse(h.game.isScriptRunning());
    }

    @Test
    public void stageCommandsSwitchScenesDeactivatingTheOldOne() {
        Harness h = newStory();
        assertNotNull("the map made its buffers", h.game.map.images);
        // dispatch only queues the switch, so state stays 4 until the next tick applies it. "stage
        // 0 1" then lands on state 0 with sceneArg 1.
        h.game.dispatch(new String[] {"stage", "0", "1"}, false);
        assertEquals("the switch waits for the next tick", 4, h.game.state);
        h.tick(1);
        assertEquals(0, h.game.state);
        assertEquals(1, h.game.sceneArg);
        h.game.dispatch(new String[] {"stage", "4", "0"}, false);
        h.tick(1);
        assertEquals(4, h.game.state);
    }

    @Test
    public void aScriptWaitsWhileADialogIsOpen() {
        Harness h = newStory();
        h.closeDialogs();
        // A two-command script: "say" opens a dialog, and "event 5" must not run until that dialog
        // closes.
        h.game.runScript(new Object[] {new String[] {"say", "1", "嗯"}, new String[] {"event", "5"}});
        h.tick(5);
        assertEquals(1, h.game.dialogCount);
        assertFalse(Assets.hasEvent(5));
        h.closeDialogs();
        h.tick(1);
        assertTrue(Assets.hasEvent(5));
    }

    @Test
    public void triggerLookupFindsTheFirstTriggerHoldingTheSquare() {
        Harness h = newStory();
        // (7,9) and (8,9) return the same command array, so one trigger covers both squares.
        // (4,10) holds a "map" command and (5,5) holds nothing.
        Object[] stone = h.game.map.findTriggerCommand(7, 9);
        assertNotNull(stone);
        assertSame(stone, h.game.map.findTriggerCommand(8, 9));
        assertEquals("map", ((String[]) h.game.map.findTriggerCommand(4, 10)[0])[0]);
        assertNull(h.game.map.findTriggerCommand(5, 5));
    }
}
