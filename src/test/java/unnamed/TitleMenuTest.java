/*
 * Drives the title menu through Harness, and every test begins from title, which ticks until scene
 * (0, 1) and requires the transition to be done. Menu entries are picked with choose, and ticks or
 * presses then let the game react. Screens that appear asynchronously, such as HelpForm or console
 * output, are polled about forty times at 50 ms intervals. The sound test builds further
 * Harness(true) instances to check that the muted flag set in one run is read back by the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TitleMenuTest {
    private Harness title() {
        Harness h = new Harness();
        h.tickUntilScene(0, 1);
        assertTrue(h.game.transition.isDone());
        return h;
    }

    /**
     * Waits up to about two seconds for a HelpForm; if another screen is still current, the cast
     * throws and fails the test, while no screen at all gives null.
     */
    private static HelpForm shown(Display display) {
        for (int i = 0; i < 40 && !(display.getCurrent() instanceof HelpForm); i++) {
            Harness.sleep(50);
        }
        return (HelpForm) display.getCurrent();
    }

    @Test
    public void helpAndAboutShowTheTwoTextsOfHelpBinAndBackReturns() {
        Harness h = title();
        Display display = Display.getDisplay(h.canvas.midlet);
        // Makes the canvas current first, so the later assertSame checks that Back returns to a
        // screen this test set.
        display.setCurrent(h.canvas);
        h.choose(2);
        HelpForm help = shown(display);
        assertEquals(help.introText, ((StringItem) help.get(0)).getText());
        // Calls commandAction directly with backCommand, as a Back press would.
        help.commandAction(help.backCommand, help);
        for (int i = 0; i < 40 && display.getCurrent() != h.canvas; i++) {
            Harness.sleep(50);
        }
        assertSame(h.canvas, display.getCurrent());
        h.choose(1);
        HelpForm about = shown(display);
        assertEquals(about.detailText, ((StringItem) about.get(0)).getText());
        // Without this check, a form that showed the same text for both entries would still pass.
        assertFalse(about.introText.equals(about.detailText));
    }

    @Test
    public void soundSettingTurnsTheMusicOffAndOnAndTheNextStartReadsItBack() {
        Harness h = title();
        assertEquals("the title plays track 0", 0, h.canvas.saveData.track);
        h.choose(4);
        h.tick(1);
        h.press(Harness.FIRE);
        h.tick(2);
        assertTrue("关闭 mutes", h.canvas.saveData.muted);
        assertFalse(h.canvas.saveData.isPlaying());
        // A second harness built with true must already see muted, which proves the setting was
        // stored.
        Harness next = new Harness(true);
        next.tickUntilScene(0, 1);
        assertTrue("read back at the next start", next.canvas.saveData.muted);
        next.choose(4);
        next.tick(1);
        next.press(Harness.FIRE);
        assertFalse("打开 unmutes", next.canvas.saveData.muted);
        // A third start reads back the unmute from the previous harness.
        assertFalse(new Harness(true).canvas.saveData.muted);
    }

    @Test
    public void qqEntryRequestsTheQqurlProperty() {
        Harness h = title();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Captures console output with autoflush; the finally block restores the real stream even
        // if choose throws.
        System.setOut(new PrintStream(seen, true));
        try {
            h.choose(5);
            for (int i = 0; i < 40 && seen.toString().indexOf("localhost") < 0; i++) {
                Harness.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("http://localhost:8080/") >= 0);
    }

    @Test
    public void continueWithoutASaveShowsTheInvalidSaveMessage() {
        Harness h = title();
        h.choose(1);
        assertFalse(h.game.messageBox.isHidden());
        assertEquals(1, h.game.dialogCount);
        // The extra five ticks give margin past messageDelay before checking that the message
        // closed.
        h.tick(GameUtil.messageDelay + 5);
        assertTrue("the centred message closes by itself", h.game.messageBox.isHidden());
        assertEquals(0, h.game.state);
    }
}
