/*
 * A text widget that breaks its text into lines that fit its width and sets its height from the
 * line count. Single-line text can be cut with an ellipsis, and longer text goes through
 * LineBreaker. rewrap is the central step, called when the text, width, font, line limit or
 * truncation changes. A requested font is kept in pendingFont, and updateFont falls back to a
 * default font when a FontFactory font cannot fit the text. paint draws each line with the chosen
 * alignment, setting the painter's colour and target font, then restores both.
 */
package unnamed;

public class WrappedText extends Widget {

    /**
     * Font actually used to measure and draw; it differs from pendingFont when that font cannot
     * fit the text.
     */
    public WidgetFont font;

    /**
     * Fallback chosen from pendingFont by FontFactory.defaultFor.
     */
    private WidgetFont defaultFont;
    /**
     * Last font requested through setFont or initFont; null until one is requested.
     */
    private WidgetFont pendingFont;
    private boolean truncate;
    public String text;
    public String[] lines;
    public int color = 0xFF000000;
    /**
     * 0 left, 1 centred, 2 right; any other value draws left-aligned.
     */
    public int align;
    /**
     * 1 takes the single-line path in rewrap, and any other value goes through LineBreaker.
     */
    private int maxLines;

    private int heightFor(int lineCount) {
        // getBaseline is the gap between lines, added once between each pair; 3 lines of height 12
        // with gap 2 give 40.
        return font.getHeight() * lineCount + (lineCount - 1) * font.getBaseline();
    }

    public void drawLines(ScreenPainter target, int offsetX, int offsetY) {
        int bottom = offsetY + height;
        int y = offsetY;
        int line = 0;
        // Lines that would start at or below the bottom edge are skipped, so a shorter height
        // hides the extra lines.
        while (line < lines.length && y < bottom) {
            int lineWidth = width - 0;
            int lineX;
            switch (align) {
            case 1:
                // Centres by moving half the box width in, then back by half the string width; box
                // 100 and string 40 give offsetX + 30.
                lineX = offsetX + (lineWidth >> 1) - (font.stringWidth(lines[line]) >> 1);
                break;
            case 2:
                lineX = offsetX + lineWidth - font.stringWidth(lines[line]);
                break;
            default:
                lineX = offsetX;
                break;
            }

            switch (line) {
            case 0:
                switch (align) {
                case 0:
                    drawLine(target, lines[line], lineX + 0 + 0, y);
                    break;
                default:
                    drawLine(target, lines[line], lineX + 0, y);
                    break;
                }
                break;
            default:
                drawLine(target, lines[line], lineX, y);
                break;
            }

            // Same step as heightFor, so the lines land where the height calculation expected
            // them.
            y += font.getHeight() + font.getBaseline();
            line++;
        }
    }

    public final void rewrap() {
        // With no text, the old lines and height are kept.
        if (text == null) {
            return;
        }

        if (maxLines == 1) {
            String shownText = text;
            if (truncate) {
                int maxWidth = width - 0;

                // Reduce the string to fit maxWidth pixels.
                if (font.stringWidth(shownText) > maxWidth) {
                    // Leaves room for the ellipsis; the text is cut one character before the first
                    // prefix, from length 2 up to the whole text, that goes over the width.
                    maxWidth -= font.stringWidth("...");
                    for (int i = 2; i <= shownText.length(); i++) {
                        if (font.getSubstringWidth(shownText, 0, i) > maxWidth) {
                            // If the first four characters overflow, the first three are kept and
                            // "..." is added; one-character text skips the loop and stays whole.
                            shownText = shownText.substring(0, i - 1) + "...";
                            break;
                        }
                    }
                }
            }

            lines = new String[] { shownText };
        } else {
            // LineBreaker receives the full width and the line limit, and the result sets the
            // height below.
            lines = LineBreaker.wrap(width - 0, maxLines, font, text, 0, true);
        }

        setHeight(heightFor(lines.length));
        invalidate();
    }

    private void updateFont() {
        // The requested font is preferred; without one, the current font is checked again.
        WidgetFont fontToUse = pendingFont != null ? pendingFont : font;

        String text1 = text;
        if ((text1 != null) && (fontToUse instanceof FontFactory)) {
            FontFactory testFont = (FontFactory) fontToUse;
            // Newlines become spaces before the fit check; if the text doesn't fit, defaultFont is
            // used instead.
            if (!testFont.fits(text1.replace('\n', ' '))) {
                fontToUse = defaultFont;
            }
        }
        // Only a real change of font rewraps, because the line breaks depend on the font's widths.
        if (font != fontToUse) {
            font = fontToUse;
            rewrap();
        }
    }

    public void setText(String text) {
        String oldText = this.text;
        this.text = text;
        // Null or unchanged text is stored without rewrapping, so null keeps the old lines.
        if ((text != null) && !text.equals(oldText)) {
            rewrap();
        }
    }

    public final void onResize(int newX, int newY, int newWidth, int newHeight) {
        // Single-line text without truncation keeps its one line at any width, so only multi-line
        // or truncating text is rewrapped.
        if ((newWidth != width) && ((maxLines > 1) || truncate)) {
            rewrap();
        }
    }

    public WrappedText(int offsetX, int offsetY, int width, int maxLines, WidgetFont font, String text) {
        super(offsetX, offsetY, width, 0);
        this.text = text;
        // Wraps with the font parameter, because this.font is assigned only on the next line.
        this.lines = LineBreaker.wrap(width, maxLines, font, text, 0, true);
        this.font = font;
        this.maxLines = maxLines;
        setHeight(heightFor(lines.length));
        align = 0;
    }

    public WrappedText(int offsetX, int offsetY, int width, WidgetFont font, String text) {
        super(offsetX, offsetY, width, 0);
        this.text = text;

        // Wrap to as many lines as needed.
        lines = LineBreaker.wrap(width, Integer.MAX_VALUE, font, text, 0, true);
        this.font = font;
        this.maxLines = Integer.MAX_VALUE;
        setHeight(heightFor(lines.length));
        align = 0;
    }

    public WrappedText(int offsetX, int offsetY, WidgetFont font, String text) {

        // Sized to fit the text on one line in this font; with maxLines 1, later rewraps use the
        // single-line path.
        super(offsetX, offsetY, font.stringWidth(text), font.getHeight());
        this.text = text;
        lines = new String[] { text };
        this.font = font;
        maxLines = 1;
        setHeight(heightFor(lines.length));
        align = 0;
    }

    public String toString() {
        if (lines.length <= 0) {
            return "TW[]";
        }

        return "TW[" + lines[0] + "]";
    }

    public final void paint(ScreenPainter target, int offsetX, int offsetY) {
        // Saved because drawLine overwrites both on the shared painter.
        int oldTargetColor = target.getColor();
        WidgetFont oldFont = target.getTarget();

        drawLines(target, offsetX, offsetY);

        target.setColor(oldTargetColor);
        target.setTarget(oldFont);
    }

    public final void drawLine(ScreenPainter target, String str, int offsetX, int offsetY) {
        target.setColor(color);
        target.setTarget(font);
        target.drawText(str, offsetX, offsetY);
    }

    public void setFont(WidgetFont value) {
        if (value != pendingFont) {
            this.pendingFont = value;
            // The fallback is recomputed for each new font before updateFont checks the fit.
            defaultFont = FontFactory.defaultFor(pendingFont);
            updateFont();
        }
    }

    private void initFont(WidgetFont value) {
        // Runs the fit check at construction; if the font fits, font is unchanged and no rewrap
        // happens.
        pendingFont = value;
        defaultFont = FontFactory.defaultFor(pendingFont);
        updateFont();
    }

    public void setLabel(String value) {
        setText(value);
        // setText alone doesn't recheck the font, so updateFont follows to fall back if the new
        // text doesn't fit.
        updateFont();
    }

    public WrappedText(int offsetX, int offsetY, int width, int maxLines, WidgetFont font, String text, boolean isImmutableText) {

        this(offsetX, offsetY, width, maxLines, font, text);
        initFont(font);
    }

    public WrappedText(int offsetX, int offsetY, int width, WidgetFont font, String text, boolean isImmutableText) {

        this(offsetX, offsetY, width, font, text);
        initFont(font);
    }

    public WrappedText(int offsetX, int offsetY, WidgetFont font, String text, boolean isImmutableText) {

        this(offsetX, offsetY, font, text);
        initFont(font);
    }

    public final void setTruncate(boolean truncate) {
        this.truncate = truncate;
        // Rewraps at once, so the lines and height reflect the new setting.
        rewrap();
    }

    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // Rewraps at once; a value of 1 switches to the single-line path.
        rewrap();
    }
}
