/*
 * Keeps the id array passed in, as given, for a seller's goods.
 */
package unnamed;

/**
 * The ids of the goods a map character sells.
 */
public final class ItemList {
    public final short[] ids;

    public ItemList(short[] ids) {
        this.ids = ids;
    }
}
