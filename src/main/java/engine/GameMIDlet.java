/*
 * Builds the canvas and starts its timer on the first startApp only; a later startApp, as after a
 * pause, makes the same canvas current again without starting a second timer.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Starts the game: makes the canvas current and starts its timer once. GameCanvas.exitGame ends the
 * MIDlet through notifyDestroyed.
 */
public class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startTimer();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
