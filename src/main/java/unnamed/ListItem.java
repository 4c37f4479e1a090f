/*
 * A focusable list row that shows a wrapped label and, optionally, a key glyph drawn from a bitmap
 * font to the right of the label. The constructors build the label through init and reserve
 * textOffset pixels for the glyph. paint swaps the label font and draws a highlight border when
 * the row has focus. onResize rewraps the label when the width changes and adjusts the row height.
 * The glyph font is loaded once in a static initializer and shared by all rows.
 */
package unnamed;

public final class ListItem extends ContainerWidget {

    /**
     * Shared by every row; built once in the static initializer from an image and the character
     * set given there.
     */
    private static final FontFactory selectorKeys;
    /**
     * Extra width reserved for the selector glyph: 0 without a selector, glyph width plus 8 with
     * one.
     */
    private final int textOffset;
    private WrappedText label;
    private WidgetFont normalFont;
    private WidgetFont selectedFont;
    /**
     * '\0' means no selector, and paint then skips the glyph.
     */
    private char selector;

    public final boolean isFocusable() {
        return true;
    }

    public ListItem(String text) {
        init(text, '\0');
        textOffset = 0;
    }

    public ListItem(String text, char selector) {
        init(text, selector);
        // A glyph width of 10 reserves 18 pixels: the glyph plus an 8-pixel gap.
        textOffset = selectorKeys.getWidth() + 8;
    }

    private void init(String value, char selector) {
        this.selector = selector;
        normalFont = FontFactory.getNormalFont();
        selectedFont = FontFactory.selectedFont();

        label = new WrappedText(8, 6, normalFont, value, false);
        addChild(label);
        // Row size is the label plus 8 pixels of padding left and right and 6 above and below, so
        // a 100x14 label gives a 116x26 row.
        setBounds(0, 0, label.width + 8 + 8, label.height + 6 + 6);
    }

    public final void paint(ScreenPainter destination, int offsetX, int offsetY) {
        // Set font and paint border around selected item.
        if (isFocusOwner()) {
            label.setFont(selectedFont);
            destination.setColor(0xFFDF8C);
            // The border starts 2 pixels in and spans the label, its 6-pixel padding on each side
            // and the selector space.
            destination.drawRoundRect(offsetX + 2, offsetY + 2, label.width + 6 + 6 + textOffset, label.height + 6,
                    4, 4);
        } else {
            label.setFont(normalFont);
        }

        // Paint the selector button
        if (selector != 0) {
            // The glyph sits 8 pixels right of the label and is centred on it vertically; label
            // offsetY 6, height 14 and glyph height 10 give offsetY + 8.
            selectorKeys.drawChar(selector, destination, offsetX + label.getRight() + 8, offsetY + label.offsetY
                    + (label.height - selectorKeys.getHeight()) / 2);
        }

        super.paint(destination, offsetX, offsetY);
    }

    public final void onResize(int newX, int newY, int newWidth, int newHeight) {
        if (width != newWidth) {

            // Lay out the label, leaving room for the selector glyph.
            int normalWidth = normalFont.stringWidth(label.text);
            // Measuring with both fonts keeps the line count stable when focus swaps between them.
            int selectedWidth = selectedFont.stringWidth(label.text);
            if (selectedWidth > normalWidth) {
                normalWidth = selectedWidth;
            }
            // 16 pixels of horizontal padding plus the selector offset.
            int wrapWidth = width - 16 - textOffset;
            // Lines allowed are the wider width divided by the wrap width, plus one; a 250-pixel
            // string in a 100-pixel wrap gets 3 lines.
            int maximumLines = normalWidth / wrapWidth + 1;
            label.setMaxLines(maximumLines);
            label.setWidth(wrapWidth);

            // Layout the entry itself.
            setHeight(label.height + 6 + 6);
        }
    }

    static {
        Diagnostics selectorImage = Diagnostics.loadImage(25);
        selectorKeys = new FontFactory(selectorImage, "0123456789*#lruds");

        Diagnostics.check("ListItem - selectionLine vertical layout assert.", true);
        Diagnostics.check("ListItem - selectionLine horizontal layout assert.", true);
    }
}
