/*
 * Tiles are stored direction by direction, count each, and step wraps: with count 3, direction 2
 * and step 4 the tile is tiles[2 * 3 + 1], that is tiles[7].
 */
package unnamed;

/**
 * The walking frames of a map character: count sheet tiles per direction (0 up, 1 right, 2 down,
 * 3 left), the first of each standing still.
 */
public final class Frame {
    private final short[] tiles;
    private final int count;

    public Frame(short[] tiles, byte count) {
        this.tiles = tiles;
        this.count = count;
    }

    public int tile(int direction, int step) {
        return tiles[direction * count + step % count];
    }
}
