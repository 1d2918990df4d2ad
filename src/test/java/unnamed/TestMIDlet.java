/*
 * Keeps startApp empty so the game starts only when start runs the superclass startApp; instance
 * holds the latest constructed MIDlet.
 */
package unnamed;

import engine.GameMIDlet;

/** The MIDlet the test emulator starts: the game itself, started only when a test asks. */
public class TestMIDlet extends GameMIDlet {
    static volatile TestMIDlet instance;

    public TestMIDlet() {
        instance = this;
    }

    protected void startApp() {
    }

    void start() {
        super.startApp();
    }
}
