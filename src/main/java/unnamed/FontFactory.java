package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One class in several roles, each set up by its own constructor: the fonts of the widgets (static
 * getters), a font over a system font drawn in white, a glyph strip cut from an
 * image, and a file read as a stream source.
 */
public class FontFactory implements WidgetFont, StreamSource {

    // Font registry, built on first use
    private static WidgetFont defaultFont;
    private static WidgetFont font;
    private static WidgetFont smallFont;
    private static WidgetFont textFont;
    private static WidgetFont logFont;
    private static WidgetFont titleFont;
    private static WidgetFont messageFont;
    private static WidgetFont positionFont;
    private static WidgetFont normalFont;
    private static WidgetFont selectedFont;
    private static WidgetFont labelFont;
    private static WidgetFont valueFont;
    private static FontFactory symbolFont;
    private static WidgetFont[] fallbackFonts = new WidgetFont[3];

    // System font
    private Font systemFont;
    public int ascent;
    public int descent;

    // Glyph strip: glyph i of chars is cell i of the image, cells side by side
    private Diagnostics image;
    private String chars;

    // File source
    private String fileUrl;
    private long fileSize = -1;

    public FontFactory(Font systemFont) {
        this.systemFont = systemFont;
        this.ascent = systemFont.getBaselinePosition();
        this.descent = systemFont.getHeight() - this.ascent;
    }

    public FontFactory(Diagnostics image, String chars) {
        this.image = image;
        this.chars = chars;
    }

    public FontFactory(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public static WidgetFont getDefaultFont() {
        if (defaultFont == null) {
            defaultFont = new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        }
        return defaultFont;
    }

    public static WidgetFont getFont() {
        if (font == null) {
            font = new ScreenPainter(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
        }
        return font;
    }

    public static WidgetFont getSmallFont() {
        if (smallFont == null) {
            smallFont = new ScreenPainter(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xAAAAAA);
        }
        return smallFont;
    }

    public static WidgetFont getTextFont() {
        if (textFont == null) {
            textFont = new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        return textFont;
    }

    public static WidgetFont getLogFont() {
        if (logFont == null) {
            logFont = new ScreenPainter(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
        }
        return logFont;
    }

    public static WidgetFont getTitleFont() {
        if (titleFont == null) {
            titleFont = new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        }
        return titleFont;
    }

    public static WidgetFont getMessageFont() {
        if (messageFont == null) {
            messageFont = new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        }
        return messageFont;
    }

    /** The same font as the text font. */
    public static WidgetFont getStatusFont() {
        return getTextFont();
    }

    public static WidgetFont getPositionFont() {
        if (positionFont == null) {
            positionFont = new ScreenPainter(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
        }
        return positionFont;
    }

    /** The same font as the small font. */
    public static WidgetFont getTotalFont() {
        return getSmallFont();
    }

    /**
     * Menu item font; "\u0001" plus a key char in the text draws that key's glyph.
     */
    public static WidgetFont getNormalFont() {
        if (normalFont == null) {
            normalFont = new DirQueue(new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)),
                    getSymbolFont());
        }
        return normalFont;
    }

    /**
     * Font of the focused menu item, the same height as the normal font.
     */
    public static WidgetFont selectedFont() {
        if (selectedFont == null) {
            selectedFont = new DirQueue(new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)),
                    getSymbolFont());
        }
        return selectedFont;
    }

    public static WidgetFont getLabelFont() {
        if (labelFont == null) {
            labelFont = new ScreenPainter(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF);
        }
        return labelFont;
    }

    public static WidgetFont getValueFont() {
        if (valueFont == null) {
            valueFont = new ScreenPainter(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xAAAAAA);
        }
        return valueFont;
    }

    /**
     * The key glyphs that "\u0001" escapes in menu text refer to.
     */
    public static FontFactory getSymbolFont() {
        if (symbolFont == null) {
            symbolFont = new FontFactory(Diagnostics.loadImage(25), "0123456789*#lruds");
        }
        return symbolFont;
    }

    /**
     * A plain system font of about the height of f, for text that f has no glyphs for.
     */
    public static WidgetFont defaultFor(WidgetFont f) {
        int size = 2;
        if (f.getHeight() <= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
            size = 0;
        } else if (f.getHeight() <= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight()) {
            size = 1;
        }
        if (fallbackFonts[size] == null) {
            int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
            fallbackFonts[size] = new FontFactory(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[size]));
        }
        return fallbackFonts[size];
    }

    /**
     * A line may break after a space or a hyphen, and on either side of a CJK character.
     */
    public static boolean canBreakBetween(char a, char b) {
        return a == ' ' || a == '-' || a >= '\u2e80' || b >= '\u2e80';
    }

    // Glyph strip
    public boolean isSymbol(char ch) {
        return chars != null && chars.indexOf(ch) >= 0;
    }

    /**
     * Width of one cell of the strip.
     */
    public int getWidth() {
        return image.getWidth() / chars.length();
    }

    public int getSymbolHeight(char ch) {
        return image.getHeight();
    }

    /**
     * Draws the cell of ch with its top-left corner at x, y; a char without a glyph draws nothing.
     */
    public void drawChar(char ch, ScreenPainter painter, int x, int y) {
        int index = chars.indexOf(ch);
        if (index < 0) {
            return;
        }
        int cellWidth = getWidth();
        TextWrapper.saveClip(painter);
        painter.setClipRect(x, y, cellWidth, image.getHeight());
        painter.drawImage(image, x - index * cellWidth, y);
        TextWrapper.restoreClip(painter);
    }

    /**
     * True if every char of text can be drawn; a system font draws any char.
     */
    public boolean fits(String text) {
        if (systemFont != null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isSymbol(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Font interface methods
    public int getHeight() {
        return systemFont != null ? systemFont.getHeight() : image.getHeight();
    }

    public int getBaseline() {
        return 0;
    }

    public int charWidth(char ch) {
        if (isSymbol(ch)) {
            return getWidth();
        }
        return systemFont != null ? systemFont.charWidth(ch) : 0;
    }

    public int stringWidth(String str) {
        return getSubstringWidth(str, 0, str.length());
    }

    public int getSubstringWidth(String str, int offset, int len) {
        if (chars == null) {
            return systemFont.substringWidth(str, offset, len);
        }
        int width = 0;
        for (int i = offset; i < offset + len; i++) {
            width += charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * Draws in white, the text colour of the dark screens and dialogs.
     */
    public void drawString(ScreenPainter painter, String str, int x, int y) {
        if (chars == null) {
            Graphics g = painter.graphics;
            g.setColor(0xFFFFFF);
            g.setFont(systemFont);
            // 20 is TOP | LEFT.
            g.drawString(str, x, y, 20);
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            drawChar(ch, painter, x, y);
            x += charWidth(ch);
        }
    }

    // File source methods
    public void reset() {
        fileSize = -1;
    }

    /**
     * Returns the size of the file in bytes, as every StreamSource caller reads it.
     */
    public int getLength() throws IOException {
        if (fileSize < 0) {
            FileConnection connection = (FileConnection) Connector.open(fileUrl, Connector.READ);
            try {
                fileSize = connection.fileSize();
            } finally {
                connection.close();
            }
        }
        return (int) fileSize;
    }

    public InputStream openStream() throws IOException {
        FileConnection connection = (FileConnection) Connector.open(fileUrl, Connector.READ);
        InputStream in = connection.openInputStream();
        // The stream stays readable after the connection is closed.
        connection.close();
        return in;
    }
}
