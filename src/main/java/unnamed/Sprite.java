/*
 * Moves one map character square by square. walk claims the next square at once by changing tileX
 * and tileY, then animate slides mapX and mapY there over several ticks while stepLeft counts the
 * pixels left. Between steps animate asks behavior for a direction. blocked reads the map given by
 * setMap and the others list, so setMap must come first: before it cols and rows are 0 and every
 * square counts as blocked. draw picks the tile from the direction and the distance walked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A character on the map. It stands on square (tileX, tileY) and walks one square at a time,
 * speed pixels a tick; (mapX, mapY) is the top left of its frame, which stands on the square's
 * bottom edge. Directions are 0 up, 1 right, 2 down, 3 left.
 */
public final class Sprite {
    /**
     * These give the offset of one step, indexed by direction; direction 3 gives (-1, 0).
     */
    public static final int[] DX = {0, 1, 0, -1};
    public static final int[] DY = {-1, 0, 1, 0};

    public int id;
    public String name;
    public int tileX;
    public int tileY;
    public int mapX;
    public int mapY;
    public byte direction;
    /** Other characters cannot walk through a solid one. */
    public boolean solid;
    /** Drawn, and in the way, only while set. */
    public boolean flag;
    public byte speed;
    public Frame frame;
    public String imageName;
    public Behavior behavior;
    public ItemList items;
    public byte useItem;
    public Object[] scripts;
    public byte height;
    /** Moves and animates only while set. */
    public boolean active = true;
    /** The characters of the same map, which block the way. */
    public Vector others;
    private int cols;
    private int rows;
    private byte[] tileData;
    /**
     * The pixels left in the current step; above zero means the character is moving.
     */
    private int stepLeft;
    /**
     * The total pixels walked is never reset, so the walking animation phase carries on across
     * steps.
     */
    private int walked;

    public Sprite(int id, String name, int x, int y, byte direction, byte solid, byte flag, byte speed, Frame frame,
            String imageName, Behavior behavior, ItemList items, byte useItem, Object[] scripts, int height) {
        this.id = id;
        this.name = name;
        this.direction = direction;
        this.solid = solid != 0;
        this.flag = flag != 0;
        // A speed of 0 would never shorten stepLeft, and a negative one would grow it, so both
        // become 2.
        this.speed = speed > 0 ? speed : 2;
        this.frame = frame;
        this.imageName = imageName;
        this.behavior = behavior;
        this.items = items;
        this.useItem = useItem;
        this.scripts = scripts;
        this.height = (byte) height;
        place(x, y);
    }

    public final void place(int x, int y) {
        tileX = x;
        tileY = y;
        mapX = x * MapScene.TILE_SIZE;
        // The frame's bottom sits on the square's bottom edge: for square (2, 3) and height 24 the
        // top is at 4 * TILE_SIZE - 24.
        mapY = (y + 1) * MapScene.TILE_SIZE - height;
        // Clearing stepLeft cancels any step in progress, so a placed character stands still at
        // once.
        stepLeft = 0;
    }

    public final void setMap(int cols, int rows, byte[] tileData) {
        this.cols = cols;
        this.rows = rows;
        this.tileData = tileData;
    }

    public final boolean isMoving() {
        return stepLeft > 0;
    }

    /** True when nobody may step on square (x, y): off the map, a wall in tileData, or a character. */
    public final boolean blocked(int x, int y) {
        // Walls are stored row by row in tileData, with nonzero meaning blocked. The bounds test
        // comes first, so the index is never out of range.
        if (x < 0 || y < 0 || x >= cols || y >= rows || tileData[y * cols + x] != 0) {
            return true;
        }
        for (int i = 0; others != null && i < others.size(); i++) {
            Sprite s = (Sprite) others.elementAt(i);
            // Only characters that are drawn and solid block. Because walk moves tileX and tileY
            // at the start of a step, a character half-way through a step already holds its target
            // square.
            if (s != this && s.flag && s.solid && s.tileX == x && s.tileY == y) {
                return true;
            }
        }
        return false;
    }

    /** Turns to dir and starts a step there unless the way is blocked; false when it did not. */
    public final boolean walk(int dir) {
        if (isMoving()) {
            return false;
        }
        // The turn happens even when the way is blocked, so pressing towards a wall still makes
        // the character face it.
        direction = (byte) dir;
        if (blocked(tileX + DX[dir], tileY + DY[dir])) {
            return false;
        }
        tileX += DX[dir];
        tileY += DY[dir];
        // The frame does not move in this tick; the slide begins at the next animate.
        stepLeft = MapScene.TILE_SIZE;
        return true;
    }

    public final void animate() {
        if (!active) {
            return;
        }
        if (isMoving()) {
            // Capping the move by stepLeft ends the step exactly on the square: with stepLeft 16
            // and speed 3 the moves are 3, 3, 3, 3, 3, 1.
            int step = Math.min(speed, stepLeft);
            mapX += DX[direction] * step;
            mapY += DY[direction] * step;
            stepLeft -= step;
            walked += step;
        } else if (behavior != null) {
            int dir = behavior.nextMove();
            if (dir >= 0) {
                walk(dir);
            }
        }
    }

    public final void draw(Graphics g, int offX, int offY) {
        TiledImage sheet = Assets.getImage(imageName);
        if (!flag || sheet == null) {
            return;
        }
        // Without a frame the tile index is the direction itself. With one, the phase is 0 while
        // standing and walked / 4 + 1 while moving, so walked 10 gives phase 3.
        int tile = frame == null ? direction : frame.tile(direction, isMoving() ? walked / 4 + 1 : 0);
        sheet.drawTile(g, tile, offX + mapX, offY + mapY);
    }

    public final void dispose() {
        // Clearing active and flag stops movement, drawing and blocking, and the dropped
        // references leave the character with nothing to run.
        active = false;
        flag = false;
        scripts = null;
        items = null;
        behavior = null;
    }
}
