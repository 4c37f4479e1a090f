package unnamed;

/**
 * A font as the widgets use it: metrics, and drawing text at its top-left corner through a
 * painter.
 */
public interface WidgetFont {

    /**
     * Line height in pixels.
     */
    int getHeight();

    /**
     * Extra gap in pixels between two lines.
     */
    int getBaseline();

    /**
     * Width in pixels of ch on its own.
     */
    int charWidth(char ch);

    /**
     * Width in pixels of all of str.
     */
    int stringWidth(String str);

    /**
     * Width of the len characters of str starting at offset.
     */
    int getSubstringWidth(String str, int offset, int len);

    /**
     * Draws str with its top-left corner at x, y on the graphics of the painter.
     */
    void drawString(ScreenPainter painter, String str, int x, int y);
}
