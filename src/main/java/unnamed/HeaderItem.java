package unnamed;

/**
 * Group header row of a list: the group name below a top padding, with a rule under it. Never
 * takes the focus.
 */
public final class HeaderItem extends Widget {

    private final String name;
    private final int paddingTop;
    private final WidgetFont font;

    public HeaderItem(int width, String name, int paddingTop) {
        this.name = name;
        this.paddingTop = paddingTop;
        this.font = FontFactory.getTitleFont();
        // Padding 6 with a 12-pixel font gives height 20, which puts the rule on row 19, one pixel
        // below the text.
        setBounds(0, 0, width, paddingTop + font.getHeight() + 2);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        painter.setColor(0xffffff);
        font.drawString(painter, name, x + 4, y + paddingTop);
        painter.setColor(0x666666);
        // The rule is inset 4 pixels on both sides, matching the text's left indent.
        painter.fillRect(x + 4, y + height - 1, width - 8, 1);
    }
}
