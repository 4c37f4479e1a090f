/*
 * Wraps text through WrappedText, then works out a horizontal offset for each wrapped line so that
 * the line sits centered in the widget width. Drawing adds each line's offset to x.
 */
package unnamed;

public final class CenteredText extends WrappedText
{
    public int[] offsets;

    public CenteredText(int x, int y, int width, WidgetFont font, String text)
    {
        super(x, y, width, font, text, false);
    }

    public CenteredText(int x, int y, int width, int height, WidgetFont font, String text)
    {
        super(x, y, width, height, font, text, false);
    }

    public CenteredText(int x, int y, WidgetFont font, String text)
    {
        super(x, y, font, text, false);
    }

    /**
     * Calls setLabel before reading this.lines, so the offsets match the lines that call leaves
     * behind, with one offset for each line.
     */
    public final void layoutLines(String text)
    {
        setLabel(text);

        String[] lines = this.lines;

        this.offsets = new int[lines.length];

        // center each line horizontally
        for (int line = 0; line < lines.length; line++) {
            int lineWidth = this.font.stringWidth(lines[line]);
            int spare = this.width - lineWidth;

            this.offsets[line] = (spare / 2);
        }
    }

    public final void drawLines(ScreenPainter painter, int x, int y)
    {
        int bottom = y + this.height;
        String[] lines = this.lines;

        if (lines != null) {
            int line = 0;
            // Stops after the last line, or once the next line would start at or below y plus
            // height, stepping down by one font height each time.
            for (int lineY = y; (line < lines.length) && (lineY < bottom); lineY += this.font.getHeight()) {
                int lineX = x;

                if (this.offsets != null) {
                    lineX += this.offsets[line];
                }

                drawLine(painter, lines[line], lineX, lineY);
                line++;
            }
        }
    }
}
