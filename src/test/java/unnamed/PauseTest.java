/*
 * Hiding and showing the canvas leaves the game suspended, so a timer round and other keys are
 * ignored. A FIRE press resumes with the same music track and is consumed rather than passed on to
 * the game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenCanvasStopsTheGameAndFireResumesItWithTheSameMusic() {
        Harness h = new Harness();
        h.tickUntilScene(0, 1);
        int track = h.canvas.saveData.track;
        h.canvas.hideNotify();
        h.canvas.showNotify();
        assertTrue(h.canvas.suspended);
        h.canvas.gameTask.run();
        int down = h.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        h.canvas.keyPressed(down);
        assertFalse("keys wait for FIRE", KeyState.consumePress(Harness.DOWN, true));
        h.canvas.keyPressed(h.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        assertFalse(h.canvas.suspended);
        assertEquals("the music goes on with its track", track, h.canvas.saveData.track);
        assertFalse("FIRE only resumes", KeyState.consumePress(Harness.FIRE, true));
    }
}
