/*
 * Hands out shared font objects for three sizes, each with or without bold and italic, from a
 * 12-slot static table that the first call to of() fills. The slot for a variant is size * 4 +
 * (bold ? 1 : 0) + (italic ? 2 : 0), which is also stored in index. Each instance wraps one
 * proportional MIDP Font and caches its height. It measures text through that font, and draws text
 * anchored at the top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AppFont {

    private Font font;

    public final int lineHeight;

    public final int size;
    public final boolean bold;
    public final boolean italic;
    public final int index;

    public static AppFont[] fonts;
    /**
     * Validates size only after the table has been filled, so a first call with a bad size still
     * builds every variant before it throws. Example: of(1, true, true) gives index 4 + 1 + 2 = 7.
     */
    public static AppFont of(int size, boolean bold, boolean italic) {
        if (fonts == null) {
            fonts = new AppFont[12];
            for (int i = 0; i <= 2; i++) {
                // Each size owns four consecutive slots: plain, bold, italic, then bold-italic.
                // This is the same order the index arithmetic below assumes.
                fonts[i << 2] = new AppFont(i, false, false, i << 2);
                fonts[(i << 2) + 1] = new AppFont(i, true, false, (i << 2) + 1);
                fonts[(i << 2) + 2] = new AppFont(i, false, true, (i << 2) + 2);
                fonts[(i << 2) + 3] = new AppFont(i, true, true, (i << 2) + 3);
            }
        }
        if (size < 0 || size > 2) {
            throw new IllegalArgumentException("37496072");
        }
        int index = size << 2;
        if (bold) {
            index++;
        }
        if (italic) {
            index += 2;
        }
        return fonts[index];
    }

    /**
     * Returns the receiver when it is already bold; otherwise it looks up the bold variant of the
     * same size and italic setting in the shared table.
     */
    public AppFont withBold() {
        if (bold) {
            return this;
        }
        return of(size, true, italic);
    }

    private AppFont(int size, boolean bold, boolean italic, int index) {
        this.index = index;
        int fontSize;
        // Maps the 0..2 size code onto the MIDP size constants. Any other code is rejected,
        // although of() already limits callers to these three values.
        switch (size) {
            case 0:
                fontSize = Font.SIZE_SMALL;
                break;
            case 1:
                fontSize = Font.SIZE_MEDIUM;
                break;
            case 2:
                fontSize = Font.SIZE_LARGE;
                break;
            default:
                throw new IllegalArgumentException("43053211");
        }
        this.size = size;
        this.bold = bold;
        this.italic = italic;

        Font font = Font.getFont(
            Font.FACE_PROPORTIONAL,
            (bold ? Font.STYLE_BOLD : 0) | (italic ? Font.STYLE_ITALIC : 0),
            fontSize
        );
        this.font = font;
        // The height is read once here, so layout code can use lineHeight without querying the
        // font again.
        this.lineHeight = font.getHeight();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int substringWidth(String text, int offset, int length) {
        return font.substringWidth(text, offset, length);
    }

    public int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public void drawString(Graphics g, String text, int x, int y) {
        // The font is set on every draw because the Graphics object may have been left with
        // another font by earlier drawing.
        g.setFont(font);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawSubstring(Graphics g, String text, int offset, int len, int x, int y) {
        g.setFont(font);
        g.drawSubstring(text, offset, len, x, y, Graphics.LEFT | Graphics.TOP);
    }

}
