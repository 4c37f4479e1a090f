/*
 * Shows a one-line counter text built from a template, a default value and an input value. The
 * text is right-aligned so that it ends 100 pixels from the paint x. Each static setter stores its
 * number as a string and then rebuilds the text, width and offset.
 */
package unnamed;

public final class CounterLabel extends Widget {
    private String text = "";

    /**
     * Input text
     */
    private String input = "";

    /**
     * Default text
     */
    private String defaultValue = "0";

    /**
     * Drawing offset
     */
    private int offset;

    private WidgetFont font;

    public CounterLabel(TitleBar parent, int x, int y, int width, HttpRequest request) {
        this(parent, x, y, width);
    }

    private CounterLabel(TitleBar parent, int x, int y, int width) {
        super(x, y, width, FontFactory.getDefaultFont().getHeight());
        this.font = FontFactory.getDefaultFont();
    }

    public final void paint(ScreenPainter g, int x, int y) {
        font.drawString(g, text, x + offset, y);
    }

    public static void setInput(CounterLabel counterLabel, int input) {
        String old = counterLabel.defaultValue;
        counterLabel.input = Integer.toString(input);
        counterLabel.updateText();
    }

    public static void setDefaultValue(CounterLabel counterLabel, int defaultValue) {
        String old = counterLabel.defaultValue;
        counterLabel.defaultValue = Integer.toString(defaultValue);
        counterLabel.updateText();
    }

    /**
     * Both setters end here, so the text, width and offset always reflect the latest pair of
     * values.
     */
    private void updateText() {
        this.text = TextUtil.format(Strings.counterTemplate, this.defaultValue, this.input);

        int w = this.font.stringWidth(text);
        this.setWidth(w);

        // Example: text 40 pixels wide gives width 40 and offset 60, so drawing at x plus 60 ends
        // the text at x plus 100.
        final int RIGHT_X = 100 - w;
        offset = RIGHT_X;
    }
}
