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
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            game = canvas == null ? null : GameCanvas.getCurrentScreen(canvas);
        }
        assertNotNull("the timer's first round builds the game", game);
        for (int i = 0; i < 200 && !(game.STATE == 0 && game.status == 1); i++) {
            Harness.sleep(30);
        }
        assertEquals("title menu", 1, game.status);
        int down = canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        for (int i = 0; i < 6; i++) {
            canvas.keyPressed(down);
            Harness.sleep(150);
            canvas.keyReleased(down);
            Harness.sleep(150);
        }
        int fire = canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        canvas.keyPressed(fire);
        Harness.sleep(150);
        canvas.keyReleased(fire);
        for (int i = 0; i < 100 && canvas.gameTask != null; i++) {
            Harness.sleep(50);
        }
        assertNull("退出游戏 stops the timer and ends the MIDlet", canvas.gameTask);
    }
}
