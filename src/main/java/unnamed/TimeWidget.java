/*
 * Shows an icon with the time string beside it in the default font, the text starting 14 pixels to
 * the right. The height is fixed at 16. time starts as 00:00, and assigning it does not repaint.
 */
package unnamed;

public final class TimeWidget extends Widget
{
    private Diagnostics icon;
    private WidgetFont font;
    public String time;

    public TimeWidget(int x, int y, int width)
    {
        super(x, y, width, 16);

        this.time = "00:00";

        this.font = FontFactory.getDefaultFont();
        this.icon = Diagnostics.loadImage(6);
    }

    public final void paint(ScreenPainter painter, int x, int y)
    {
        painter.drawImage(this.icon, x + 0, y + 3);
        this.font.drawString(painter, this.time, x + 14, y + 2);
    }
}
