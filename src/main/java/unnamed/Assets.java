/*
 * Keeps static caches of tiled images by name, the item table, unit kinds, walking frames and
 * behaviours, each loaded from a packed resource on first use and kept until release. Items are
 * shared mutable objects: the counts held and equipped live on the table entries themselves, so
 * addItem, the list fillers, writeItems and readItems all act on the same instances. A list row
 * also carries whatever menuId was last stamped on its Item. The 256 event flags are set by
 * scripts and saved with the items.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images by name, the item table with the items held, unit kinds, events, frames and behaviours.
 * Image "a_b" is the resource /a/b.png. release() forgets everything, for a new game.
 */
public final class Assets {
    private static Hashtable images = new Hashtable();
    private static Hashtable frames = new Hashtable();
    private static Hashtable behaviors = new Hashtable();
    private static Item[] items;
    private static UnitKind[] unitKinds;
    public static boolean[] events = new boolean[256];
    /** The most of one item that can be held. */
    public static final int MAX_HELD = 99;

    public static void release() {
        images.clear();
        frames.clear();
        behaviors.clear();
        items = null;
        unitKinds = null;
        events = new boolean[256];
    }

    /**
     * The name must hold an underscore, and only the first one splits folder from file, so
     * "system_10" becomes "/system/10.png".
     */
    private static String path(String name) {
        int cut = name.indexOf('_');
        return "/" + name.substring(0, cut) + "/" + name.substring(cut + 1) + ".png";
    }

    /** The loaded image, or null when it is not loaded. */
    public static TiledImage getImage(String name) {
        return (TiledImage) images.get(name);
    }

    public static void load(String name) {
        load(name, 1);
    }

    /** Loads image name cut into frames across (down when negative), once. */
    public static void load(String name, int count) {
        // A failed load stores nothing, so a later call for the same name tries the resource
        // again.
        if (!images.containsKey(name)) {
            Image img = GameUtil.loadImage(path(name));
            if (img != null) {
                images.put(name, new TiledImage(img, count));
            }
        }
    }

    /** Loads image name cut into width x height tiles, once. */
    public static void load(String name, int width, int height) {
        // The image is built only when the resource opens; otherwise nothing is stored and
        // getImage keeps returning null for this name.
        if (!images.containsKey(name) && Assets.class.getResourceAsStream(path(name)) != null) {
            images.put(name, new TiledImage(path(name), width, height));
        }
    }

    /**
     * Stores img as a single frame, replacing any image already held under name; a null img is
     * ignored.
     */
    public static void cache(Image img, String name) {
        if (img != null) {
            images.put(name, new TiledImage(img, 1));
        }
    }

    public static void releaseSprite(String name) {
        if (name != null) {
            images.remove(name);
        }
    }

    private static DataInputStream open(String path) {
        return new DataInputStream(Assets.class.getResourceAsStream(path));
    }

    /**
     * Reads /item.bin once: a short count, then per item an id, a kind byte, two strings, a short
     * and two short arrays. On any read error the table becomes empty and stays so, so later
     * lookups return null and the file is not read again.
     */
    private static Item[] items() {
        if (items == null) {
            try {
                DataInputStream dis = open("/item.bin");
                int n = dis.readShort();
                Item[] table = new Item[n];
                for (int i = 0; i < n; i++) {
                    table[i] = new Item(dis.readShort(), dis.readByte(), dis.readUTF(), dis.readUTF(), dis.readShort(),
                            GameUtil.readShortArray(dis), GameUtil.readShortArray(dis));
                }
                dis.close();
                items = table;
            } catch (Exception e) {
                System.out.println("items:" + e);
                items = new Item[0];
            }
        }
        return items;
    }

    /**
     * Searches by the stored id, not by position in the table.
     */
    public static Item getItem(int id) {
        Item[] table = items();
        for (int i = 0; i < table.length; i++) {
            if (table[i].id == id) {
                return table[i];
            }
        }
        return null;
    }

    /**
     * Changes the count held of item id by delta, never below 0. Returns true when nothing was
     * added: the item is unknown or the count would pass MAX_HELD.
     */
    public static boolean addItem(int id, int delta) {
        Item item = getItem(id);
        // Only a rise past MAX_HELD is refused: holding 98 with delta 2 gives 100 and nothing
        // changes. A negative delta is never refused and clamps at 0, so holding 3 with delta -5
        // leaves 0.
        if (item == null || item.quantity + delta > MAX_HELD) {
            return true;
        }
        item.quantity = Math.max(0, item.quantity + delta);
        // Keeps equippedCount no larger than quantity after a loss.
        if (item.equippedCount > item.quantity) {
            item.equippedCount = item.quantity;
        }
        return false;
    }

    public static boolean hasItem(int id, int count) {
        Item item = getItem(id);
        return item != null && item.quantity >= count;
    }

    /** Fills list with the held items whose kind is in kinds, each row opening list menuId. */
    public static void listHeldItems(short[] kinds, Vector list, int menuId) {
        // The break stops at the first matching kind, so each item is added at most once even when
        // kinds repeats.
        list.removeAllElements();
        Item[] table = items();
        for (int i = 0; i < table.length; i++) {
            for (int k = 0; k < kinds.length; k++) {
                if (table[i].kind == kinds[k] && table[i].quantity > 0) {
                    // The menuId is written onto the shared Item, so the last list to take an item
                    // decides where its row leads.
                    table[i].menuId = (byte) menuId;
                    list.addElement(table[i]);
                    break;
                }
            }
        }
    }

    /** Fills list with the items of ids (ids of 0 or less skipped), each row opening list menuId. */
    public static void fillItems(short[] ids, Vector list, int menuId) {
        list.removeAllElements();
        // A null ids leaves the list empty.
        for (int i = 0; ids != null && i < ids.length; i++) {
            Item item = ids[i] > 0 ? getItem(ids[i]) : null;
            if (item != null) {
                item.menuId = (byte) menuId;
                list.addElement(item);
            }
        }
    }

    /** Writes the counts held and equipped of every item. */
    public static void writeItems(java.io.DataOutputStream out) throws java.io.IOException {
        // One pair of shorts per item in table order; readItems depends on that same order.
        Item[] table = items();
        out.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            out.writeShort(table[i].quantity);
            out.writeShort(table[i].equippedCount);
        }
    }

    /**
     * Counts are applied by position, so the saved data must come from the same item table; n must
     * not exceed the table length.
     */
    public static void readItems(DataInputStream in) throws java.io.IOException {
        Item[] table = items();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            table[i].quantity = in.readShort();
            table[i].equippedCount = in.readShort();
        }
    }

    /**
     * Reads /unit.bin on the first call; id is a position in that table, not a stored id.
     */
    public static UnitKind getUnitKind(int id) {
        if (unitKinds == null) {
            try {
                DataInputStream dis = open("/unit.bin");
                int n = dis.readShort();
                unitKinds = new UnitKind[n];
                for (int i = 0; i < n; i++) {
                    unitKinds[i] = new UnitKind(dis.readUTF(), GameUtil.readShortArray(dis), GameUtil.readShortArray(dis),
                            GameUtil.readShortArray(dis), GameUtil.readShortArray(dis));
                }
                dis.close();
            } catch (Exception e) {
                System.out.println("units:" + e);
            }
        }
        return unitKinds[id];
    }

    public static boolean hasEvent(int id) {
        return events[id];
    }

    /** The frames of a walking character, by name from /frame.bin. */
    public static Frame loadFrame(String name) {
        // While the map is empty, each call tries to read the file again.
        if (frames.isEmpty()) {
            try {
                DataInputStream dis = open("/frame.bin");
                int n = dis.readShort();
                for (int i = 0; i < n; i++) {
                    String key = dis.readUTF();
                    // Java evaluates the arguments left to right, so each entry's short array is
                    // read before its count byte, which is the file's order.
                    frames.put(key, new Frame(GameUtil.readShortArray(dis), dis.readByte()));
                }
                dis.close();
            } catch (Exception e) {
                System.out.println("frames:" + e);
            }
        }
        return (Frame) frames.get(name);
    }

    /**
     * One Behavior per name is shared by every character that asks for it.
     */
    public static Behavior loadBehavior(String name) {
        Behavior behavior = (Behavior) behaviors.get(name);
        if (behavior == null) {
            behavior = new Behavior(name);
            behaviors.put(name, behavior);
        }
        return behavior;
    }
}
