package unnamed;

/**
 * Wrapped text with each line centred in the widget's width.
 */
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

    public final void layoutLines(String text)
    {
        setLabel(text);

        String[] lines = this.lines;

        this.offsets = new int[lines.length];

        // center each line horizontally
        for (int j = 0; j < lines.length; j++) {
            int k = this.font.stringWidth(lines[j]);
            int i = this.width - k;

            // Lines wider than the widget get a negative offset and overflow on both sides.
            this.offsets[j] = (i / 2);
        }
    }

    public final void drawLines(ScreenPainter painter, int x, int y)
    {
        int j = y + this.height;
        String[] lines = this.lines;

        if (lines != null) {
            int k = 0;
            // Draws no line that starts at or below the bottom edge.
            for (int i = y; (k < lines.length) && (i < j); i += this.font.getHeight()) {
                int m = x;

                if (this.offsets != null) {
                    m += this.offsets[k];
                }

                drawLine(painter, lines[k], m, i);
                k++;
            }
        }
    }
}
