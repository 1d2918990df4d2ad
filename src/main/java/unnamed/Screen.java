/*
 * Holds the owning Game for each scene, and keeps in a static field the Game of the scene built
 * last, which isModal reads without a scene at hand. Every hook defaults to doing nothing or
 * returning false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene. Game ticks the current one with update and draws it with paint; ListMenu
 * asks it for paintOverlay and paintCell while drawing a list.
 */
public abstract class Screen {
    /**
     * Overwritten by every constructor, so the most recently built scene decides which game
     * isModal asks.
     */
    private static Game active;

    public Game game;
    /** Music a scene saved to play again when it ends; -1 when none. */
    public int savedTrack = -1;
    public int savedLoops = -1;

    public Screen(Game game) {
        this.game = game;
        active = game;
    }

    /** True while a dialog of the running game is open. */
    public static boolean isModal() {
        return active != null && active.dialogCount > 0;
    }

    public void paint(Graphics g) {
    }

    public void update() {
    }

    public void setActive(boolean active) {
    }

    /** Drawn by ListMenu.paint before the list; true replaces the list drawing. */
    public boolean paintOverlay(Graphics g) {
        return false;
    }

    /** Draws one list row; true tells ListMenu the row is fully drawn. */
    public boolean paintCell(Graphics g, int row, Object item, int x, int y) {
        return false;
    }
}
