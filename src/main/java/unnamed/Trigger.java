/*
 * Maps a set of squares, each a short pair of x then y, to one shared command list. commandAt
 * scans the squares in order and returns that list for any match, or null when the square is not
 * among them.
 */
package unnamed;

/**
 * Squares of the map that run a command list when the hero steps on them.
 */
public final class Trigger {
    private final Object[] squares;
    private final Object[] command;

    public Trigger(Object[] squares, Object[] command) {
        this.squares = squares;
        this.command = command;
    }

    public Object[] commandAt(int x, int y) {
        for (int i = 0; i < squares.length; i++) {
            short[] square = (short[]) squares[i];
            if (square[0] == x && square[1] == y) {
                return command;
            }
        }
        return null;
    }
}
