/*
 * Static helpers for every scene: text and panel drawing on the 128 x 150 screen, digits and icons
 * drawn from cached tiled images, menu rows built as Item objects, record store reads and writes,
 * and readers for the packed binary resources. mapDataStream is shared state: openResource leaves
 * it at the start of one entry's data for the caller to read next, and the next open replaces it.
 * The battle and encounter tuning values are mutable statics read by other classes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, text, numbers, menus, resource reading, random numbers and the game's tables.
 */
public final class GameUtil {
    public static final int FRAME_HEIGHT = 24;
    public static final String HERO_FRAME_NAME = "hero";

    public static int textColor = 0xffffff;
    public static int highlightColor = 0xc08020;
    /** Fill colour of panels and boxes. */
    public static int panelColor = 0x203060;
    /** Ticks a centred message stays up. */
    public static int messageDelay = 20;

    public static TiledImage loadingSprite;
    public static int loadingFrameCount = 4;

    /** Steps between encounters: random below [0], plus [1]. */
    public static int[] encounterRange = {20, 10};
    /** Party members shown in the battle panel. */
    public static final int slots = 3;
    public static boolean iconMode = false;
    public static int rowBonus = 8;
    /** Percent chance that an attacker's status passes to the defender. */
    public static int statusPassChance = 30;
    public static int escapeChance = 60;
    /** Percent chance that a monster flees on its turn when fleeing is allowed. */
    public static int monsterFleeChance = 5;
    public static final String magicLabel = "法术";
    public static final String energyLabel = "法力";
    public static final String magicAttackLabel = "法攻";
    public static final String magicDefenseLabel = "法防";
    public static final String[] slotLabels = {"武器", "头盔", "铠甲", "鞋子", "饰品"};
    /** Max hp and max mp gained per level, by class. */
    public static final short[][] classStats = {{10, 5}, {12, 4}, {8, 8}, {6, 12}};

    public static DataInputStream mapDataStream;
    private static final Random rand = new Random();

    /**
     * A bound of 0 or less gives 0 instead of the exception nextInt throws.
     */
    public static int random(int bound) {
        return bound <= 0 ? 0 : rand.nextInt(bound);
    }

    public static int sign(int value) {
        return value < 0 ? -1 : value > 0 ? 1 : 0;
    }

    public static int textWidth(String s) {
        return FontConfig.font.stringWidth(s);
    }

    public static int charWidth(char c) {
        return FontConfig.font.charWidth(c);
    }

    public static void drawText(Graphics g, String s, int x, int y) {
        g.setFont(FontConfig.font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws one character and returns its width; shadow adds a dark copy one pixel lower. */
    public static int drawChar(Graphics g, char c, int x, int y, boolean shadow) {
        g.setFont(FontConfig.font);
        if (shadow) {
            int color = g.getColor();
            g.setColor(0);
            g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        return charWidth(c);
    }

    /** The description line at the bottom of the screen. */
    public static void drawLabel(Graphics g, String s) {
        // Resets the clip so the whole label area can be drawn.
        g.setClip(0, 0, 128, 150);
        // With baseY 128 the panel is 22 pixels high and reaches the bottom edge.
        drawPanel(g, 0, FontConfig.baseY, 128, 150 - FontConfig.baseY, panelColor);
        g.setColor(textColor);
        drawText(g, s, 3, FontConfig.baseY + 4);
    }

    /** A w x h triangle centred on x: dir 1 points up from y, 2 points down to y + h. */
    public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir) {
        // Any dir other than 1 points down.
        if (dir == 1) {
            g.fillTriangle(x, y, x - w / 2, y + h, x + w / 2, y + h);
        } else {
            g.fillTriangle(x, y + h, x - w / 2, y, x + w / 2, y);
        }
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The outline is drawn at w - 1 by h - 1 so it lies inside the filled area; the colour is left
     * at textColor.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(textColor);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws value with the digit frames 0-9 of image name. sign false right-aligns it to end at x;
     * true starts it at x behind frame 10 (11 for a negative value).
     */
    public static void drawNumber(Graphics g, String name, int x, int y, int value, boolean sign) {
        // Draws nothing when the digit image is not loaded.
        TiledImage digits = Assets.getImage(name);
        if (digits == null) {
            return;
        }
        // The digits come from the absolute value: with sign true, -42 draws frame 11 at x and
        // then 4 and 2 behind it; with sign false and tiles 6 wide, 42 starts at x - 12 and a
        // negative value shows no minus frame.
        String text = String.valueOf(Math.abs(value));
        int w = digits.getWidth();
        if (sign) {
            digits.drawTile(g, value < 0 ? 11 : 10, x, y);
            x += w;
        } else {
            x -= text.length() * w;
        }
        for (int i = 0; i < text.length(); i++) {
            // A digit character minus '0' gives its frame, so '7' draws frame 7.
            digits.drawTile(g, text.charAt(i) - '0', x + i * w, y);
        }
        g.setClip(0, 0, 128, 150);
    }

    /** Draws the item's icon (frame values[0] of system_10) and returns its x, y, width, height. */
    public static int[] drawItemIcon(Graphics g, int x, int y, Item item) {
        TiledImage icons = Assets.getImage("system_10");
        // Without the icon image or values, a zero-size box at x, y is returned and nothing is
        // drawn.
        if (icons == null || item.values == null) {
            return new int[] {x, y, 0, 0};
        }
        icons.drawTile(g, item.values[0], x, y);
        g.setClip(0, 0, 128, 150);
        return new int[] {x, y, icons.getWidth(), icons.getHeight()};
    }

    /** Fills list with menu rows named names; row i opens list menuIds[i] (none when null). */
    public static void fillMenu(Vector list, String[] names, Vector descs, int[] menuIds) {
        for (int i = 0; i < names.length; i++) {
            // Rows are plain Items with id 0 and kind 0, and the text of descs element i, or ""
            // with no descs; list is added to, not cleared.
            Item row = new Item(0, (byte) 0, names[i], descs == null ? "" : (String) descs.elementAt(i), (short) 0, null, null);
            row.menuId = (byte) (menuIds == null ? 0 : menuIds[i]);
            list.addElement(row);
        }
    }

    /**
     * Returns null and logs the path when the image cannot be created.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loadImage " + path + ":" + e);
            return null;
        }
    }

    /** Shows the help text (help) or the about text on a form over the game. */
    public static void showHelp(GameCanvas canvas, boolean help) {
        Display.getDisplay(canvas.midlet).setCurrent(new HelpForm(canvas, help));
    }

    /** Stores the sound setting (1 on, 0 off) for the next start when save is set. */
    public static void saveSoundSetting(boolean save, Game game, int on) {
        if (save) {
            writeRecord("sound", new byte[] {(byte) on});
        }
    }

    /**
     * The store is not created when missing, so a missing store gives an exception and thus null;
     * only record 1 is read.
     */
    public static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each store holds one record: record 1 is overwritten when present, otherwise added, creating
     * the store if needed.
     */
    public static boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Experience still needed for the next level; 0 or less means a level up. */
    public static int expToNextLevel(Fighter f) {
        int level = f.getStat(0, 0);
        return level * level * 20 + 20 - f.getStat(1, 0);
    }

    /**
     * Text that is out of range or not a number gives 0.
     */
    public static int parseNumber(String s, int start, int end) {
        try {
            return Integer.parseInt(s.substring(start, end).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Splits s at outer into entries and each entry at inner: an array of String[]. */
    public static Object[] split(String s, char outer, char inner) {
        Vector parts = cut(s, outer);
        Object[] result = new Object[parts.size()];
        for (int i = 0; i < result.length; i++) {
            Vector words = cut((String) parts.elementAt(i), inner);
            String[] entry = new String[words.size()];
            words.copyInto(entry);
            result[i] = entry;
        }
        return result;
    }

    private static Vector cut(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        // Running i up to s.length() flushes the last part; i > start skips the empty part between
        // two separators.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts;
    }

    /**
     * Returns null on any read error.
     */
    public static String readString(DataInputStream dis) {
        try {
            return dis.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /** A short count, then that many shorts; a count of 0 or less reads as null. */
    public static short[] readShortArray(DataInputStream dis) {
        try {
            int n = dis.readShort();
            if (n <= 0) {
                return null;
            }
            short[] data = new short[n];
            for (int i = 0; i < n; i++) {
                data[i] = dis.readShort();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** A short count of scripts, each a string of commands split at ';' and words at ' '. */
    public static Object[] readScripts(DataInputStream dis) {
        try {
            int n = dis.readShort();
            if (n <= 0) {
                return null;
            }
            Object[] scripts = new Object[n];
            for (int i = 0; i < n; i++) {
                scripts[i] = split(dis.readUTF(), ';', ' ');
            }
            return scripts;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the stream holds no ids.
     */
    public static ItemList readItemList(DataInputStream dis) {
        short[] ids = readShortArray(dis);
        return ids == null ? null : new ItemList(ids);
    }

    /**
     * Opens the packed resource path on its entry index into mapDataStream. Entries follow each
     * other, each behind an int length.
     */
    public static void openResource(String path, int index) {
        // Entry index 2 skips two entries, then reads entry 2's length and leaves the stream at
        // its first data byte.
        try {
            InputStream in = GameUtil.class.getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < index; i++) {
                int length = dis.readInt();
                // skip may pass fewer bytes than asked, so it repeats until the whole entry is
                // passed.
                while (length > 0) {
                    length -= (int) dis.skip(length);
                }
            }
            // The entry's own length is read and dropped; callers read its data straight from
            // mapDataStream.
            dis.readInt();
            mapDataStream = dis;
        } catch (Exception e) {
            System.out.println("openResource " + path + ":" + e);
            // On any error mapDataStream is null, and the caller receives that null.
            mapDataStream = null;
        }
    }
}
