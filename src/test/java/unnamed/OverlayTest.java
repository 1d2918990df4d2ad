/*
 * Draws overlays over the title menu. A transition raises blockCount and activeTransitions until
 * its last paint. A message box paints its panel near the bottom and releases its block once it is
 * closed.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OverlayTest {
    @Test
    public void transitionDrawsOverTheSceneHoldsScriptsAndEndsWhenDone() {
        Harness h = new Harness();
        h.tickUntilScene(0, 1);
        h.game.transition.start(1, 64, 75);
        assertFalse(h.game.transition.isDone());
        assertEquals(1, h.game.blockCount);
        Image first = h.frame();
        assertEquals("black outside the opening square", 0, Harness.pixel(first, 2, 2));
        for (int i = 0; i < 30 && !h.game.transition.isDone(); i++) {
            h.tick(1);
        }
        assertTrue(h.game.transition.isDone());
        // One more tick after isDone is needed because the counters drop on the last paint, not at
        // the moment the transition reports done.
        h.tick(1);
        assertEquals("the last paint lowers the counters", 0, h.game.blockCount);
        assertEquals(0, h.game.activeTransitions);
    }

    @Test
    public void messageBoxDrawsItsPanelOverTheScene() {
        Harness h = new Harness();
        h.tickUntilScene(0, 1);
        h.game.showMessage(-1, "你好", null, false);
        Image img = h.frame();
        // 148 - lineHeight is a row inside the panel near the bottom of the 150-pixel frame.
        assertEquals(GameUtil.panelColor, Harness.pixel(img, 60, 148 - FontConfig.lineHeight));
        h.closeDialogs();
        assertEquals(0, h.game.blockCount);
    }
}
