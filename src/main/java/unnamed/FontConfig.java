/*
 * Derives every text metric from one small system font, so layout follows its height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Font and line metrics of the 128 x 150 screen.
 */
public final class FontConfig {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * For a font 12 pixels high, lineHeight is 14 and rowHeight 15, which puts baseY at 150 - 14 -
     * 8 = 128.
     */
    public static final int lineHeight = fontHeight + 2;
    public static final int rowHeight = fontHeight + 3;
    /** Top of the description line at the bottom of the screen. */
    public static final int baseY = 150 - lineHeight - 8;
    public static final int separatorWidth = font.charWidth('|');
}
