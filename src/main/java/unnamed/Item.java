/*
 * Holds one row's fixed data, set once by the constructor, next to the counts that change in play.
 * The values and statusChanges arrays are kept as the caller passed them.
 */
package unnamed;

/**
 * A row of the item table (consumables, equipment, spells) or a plain menu row. quantity is the
 * count held and equippedCount how many of those are worn.
 */
public final class Item {
    public int id;
    /** 0-5 consumables (type: odd whole side, above 3 the monsters, %4 > 1 the fallen), 10-14 equipment slots, 20+ spells. */
    public byte kind;
    public String name;
    public String desc;
    public short price;
    public short[] values;
    public short[] statusChanges;
    /** The list a menu row opens; 0 opens none. */
    public byte menuId;
    /**
     * quantity, equippedCount and menuId all start at 0, so a new row is neither held nor worn and
     * opens no list.
     */
    public int quantity;
    public int equippedCount;

    public Item(int id, byte kind, String name, String desc, short price, short[] values, short[] statusChanges) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.desc = desc;
        this.price = price;
        this.values = values;
        this.statusChanges = statusChanges;
    }
}
