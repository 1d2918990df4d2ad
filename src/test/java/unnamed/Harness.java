/*
 * Boots MicroEmulator headless once per JVM and then drives a GameCanvas's Game on the test
 * thread, calling tick and draw in the same alternation as the canvas timer. Each Harness clears
 * the chosen record stores and key state, builds a fresh canvas, and runs its timer task once so
 * that the task creates the game. Key presses go through the canvas's keyPressed and keyReleased
 * so that they reach KeyState as device events would. Reflection helpers read private state the
 * game does not expose.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Starts MicroEmulator headless once and drives a GameCanvas tick by tick, as its timer does. */
final class Harness {
    /**
     * Indexes into KeyState's keys. The first five also index ACTIONS, which press uses to turn
     * them into device key codes. The two soft keys have no game action and are sent as the raw
     * codes -6 and -7.
     */
    static final int UP = 0, RIGHT = 1, DOWN = 2, LEFT = 3, FIRE = 4, SOFT_LEFT = 5, SOFT_RIGHT = 6;
    private static final int[] ACTIONS = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE};

    final GameCanvas canvas;
    final Game game;
    private final Graphics screen;

    /**
     * Synchronized so that the emulator is started only once. It polls up to 200 times at 50 ms,
     * so about 10 s, for TestMIDlet.instance, and returns null if the instance is never set.
     */
    static synchronized TestMIDlet midlet() {
        if (TestMIDlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "game.jad", "--appclassloader", "system",
                    "unnamed.TestMIDlet"});
            for (int i = 0; i < 200 && TestMIDlet.instance == null; i++) {
                sleep(50);
            }
        }
        return TestMIDlet.instance;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh game with no saved records, after its first tick. */
    Harness() {
        this(false);
    }

    /** A fresh game, as at the next start when keepRecords, after its first tick. */
    Harness(boolean keepRecords) {
        // Called first because the canvas is built with TestMIDlet.instance.
        midlet();
        screen = graphics();
        // Deleting both stores gives a first-start state, and failures such as a missing store are
        // ignored. With keepRecords the earlier saves stay, which SaveTest's continue check relies
        // on.
        for (String name : keepRecords ? new String[0] : new String[] {"save1", "sound"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
        // Keys left down by an earlier test would otherwise reach the new game.
        KeyState.clearAll();
        canvas = new GameCanvas(TestMIDlet.instance);
        // One run of the timer task is what sets canvas.game, so game is read only after it.
        canvas.gameTask.run();
        game = canvas.game;
        tick(1);
    }

    /** n rounds of the canvas timer: a tick, then a frame drawn. */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
            game.draw(screen);
        }
    }

    /** Ticks until the scene is shown, at most 200 times. */
    void tickUntilScene(int scene, int arg) {
        for (int i = 0; i < 200 && !(game.state == scene && game.sceneArg == arg); i++) {
            tick(1);
        }
    }

    /** A press of key (KeyState index) through the canvas held for one tick, then an idle tick. */
    void press(int key) {
        // Example: press(DOWN) looks up ACTIONS[2], which is Canvas.DOWN, and asks the canvas for
        // that action's key code.
        int code = key == SOFT_LEFT ? -6 : key == SOFT_RIGHT ? -7 : canvas.getKeyCode(ACTIONS[key]);
        canvas.keyPressed(code);
        // The key is held across one full tick so the game sees it down, then released and ticked
        // again so the next press starts from a release.
        tick(1);
        canvas.keyReleased(code);
        tick(1);
    }

    /** From the title menu, moves to entry and chooses it. */
    void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        tick(1);
    }

    /** Clicks through the open dialog pages. */
    void closeDialogs() {
        // Bounded at 100 presses so that a dialog that never closes fails the test instead of
        // hanging. Two extra ticks after each press give the next page time to appear.
        for (int i = 0; i < 100 && game.dialogCount > 0; i++) {
            press(FIRE);
            tick(2);
        }
    }

    /** A private field of o, read by reflection. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at o's own class, so the field must be declared there
            // and not in a superclass.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the open message box, null when none is open. */
    String said() {
        // The private text is read only while the box is shown, so a hidden box yields null.
        return game.messageBox.isHidden() ? null : (String) field(game.messageBox, "text");
    }

    static Graphics graphics() {
        return Image.createImage(128, 150).getGraphics();
    }

    Image frame() {
        Image img = Image.createImage(128, 150);
        game.draw(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masked to 24 bits so that comparisons ignore the alpha byte getRGB returns.
        return rgb[0] & 0xffffff;
    }
}
