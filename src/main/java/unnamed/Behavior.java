/*
 * Names a character's idle movement: nextMove returns a random direction 0 to 3 on about one call
 * in 30 for "wander", otherwise -1.
 */
package unnamed;

/**
 * How a map character moves by itself: "manual" is led by the keys (Game), "wander" takes a random
 * step now and then, any other name stands still.
 */
public final class Behavior {
    public final String name;

    public Behavior(String name) {
        this.name = name;
    }

    /** The direction of the next step of an idle character, or -1 to stay. */
    public int nextMove() {
        if ("wander".equals(name) && GameUtil.random(30) == 0) {
            return GameUtil.random(4);
        }
        return -1;
    }
}
