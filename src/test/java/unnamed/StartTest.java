/*
 * Starts the MIDlet through the emulator's real display and timer, with no manual ticks. It checks
 * that the title menu is reached and that its last entry ends the MIDlet. The timer runs on its
 * own thread, so every wait is a bounded sleep-poll on game state.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsOnTheLogoReachesTheTitleMenuAndItsLastEntryExits() {
        TestMIDlet midlet = Harness.midlet();
        midlet.start();
        Game game = null;
        GameCanvas canvas = null;
        for (int i = 0; i < 100 && game == null; i++) {
            Harness.sleep(50);
            // Polls for up to 5 s (100 × 50 ms) until the current displayable's game exists.
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            game = canvas == null ? null : canvas.game;
        }
        assertNotNull("the timer's first round builds the game", game);
        for (int i = 0; i < 200 && !(game.state == 0 && game.sceneArg == 1); i++) {
            Harness.sleep(30);
        }
        assertEquals("title menu", 1, game.sceneArg);
        // The title menu is screen 1 of the private titles array. Its ListMenu is read so the
        // cursor can be watched.
        ListMenu menu = (ListMenu) Harness.field(((Screen[]) Harness.field(game, "titles"))[1], "menu");
        int down = canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        for (int i = 0; i < 6; i++) {
            // Held until the timer's tick has moved the cursor, then released.
            int cursor = menu.cursor;
            canvas.keyPressed(down);
            for (int j = 0; j < 300 && menu.cursor == cursor; j++) {
                Harness.sleep(10);
            }
            canvas.keyReleased(down);
        }
        // From row 0, six DOWN moves reach row 6.
        assertEquals("six presses reach 退出游戏", 6, menu.cursor);
        int fire = canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        canvas.keyPressed(fire);
        // FIRE stays held until gameTask becomes null, for up to 5 s.
        for (int i = 0; i < 100 && canvas.gameTask != null; i++) {
            Harness.sleep(50);
        }
        canvas.keyReleased(fire);
        assertNull("退出游戏 stops the timer and ends the MIDlet", canvas.gameTask);
    }
}
