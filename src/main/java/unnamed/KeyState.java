package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
    private static boolean[] held = new boolean[7];
    private static boolean[] pressedEdge = new boolean[7];

    public static void clearAll() {
        for (int i = 0; i < 7; i++) {
            pressedEdge[i] = held[i] = false;
        }
    }

    /**
     * True if the key is held, or if it was pressed since the last call and countTap is set. The
     * pressed edge is always consumed; -1 means no key.
     */
    public static boolean consumePress(int key, boolean countTap) {
        if (key <= -1) {
            return false;
        } else if (held[key] || pressedEdge[key] && countTap) {
            pressedEdge[key] = false;
            return true;
        } else {
            pressedEdge[key] = false;
            return false;
        }
    }

    public static void setKey(boolean state, int key) {
        // Codes not listed map to no key and are ignored.
        int idx = -1;

        switch (key) {
        case -7:
            idx = 6;
            break;

        case -6:
            idx = 5;
            break;

        case Canvas.UP:
            idx = 0;
            break;

        case Canvas.LEFT:
            idx = 3;
            break;

        case Canvas.RIGHT:
            idx = 1;
            break;

        case Canvas.DOWN:
            idx = 2;
            break;

        case Canvas.FIRE:
            idx = 4;
            break;
        }

        if (idx >= 0) {
            held[idx] = state;
            // Release clears only held, so a short tap still counts once when countTap is set.
            if (state) {
                pressedEdge[idx] = true;
            }
        }
    }
}
