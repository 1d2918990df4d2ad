package unnamed;

public final class KeyState {
    private static boolean[] held = new boolean[7];
    private static boolean[] pressedEdge = new boolean[7];

    public static void clearAll() {
        for (int i = 0; i < 7; i++) {
            pressedEdge[i] = held[i] = false;
        }
    }

    /**
     * True if the key is held, or if it was pressed since the last call and flag is set. The
     * pressed edge is always consumed; -1 means no key.
     */
    public static boolean consumePress(int key, boolean flag) {
        if (key <= -1) {
            return false;
        } else if (held[key] || pressedEdge[key] && flag) {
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

        case 1:
            idx = 0;
            break;

        case 2:
            idx = 3;
            break;

        case 5:
            idx = 1;
            break;

        case 6:
            idx = 2;
            break;

        case 8:
            idx = 4;
            break;
        }

        if (idx >= 0) {
            held[idx] = state;
            // Release clears only held, so a short tap still counts once when flag is set.
            if (state) {
                pressedEdge[idx] = true;
            }
        }
    }
}
