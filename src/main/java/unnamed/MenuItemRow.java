/*
 * A focusable row that draws a truncated label from its VideoFile on the left and the file's size
 * text right-aligned. When progress is not -1, it also shows a 30x6 loading bar just left of the
 * size text. The label is set only by onResize, which also places the badge, so paint draws
 * whatever label the last resize computed.
 */
package unnamed;

/**
 * Focusable row showing a label, a right-aligned value and an optional
 * progress badge.
 */
public final class MenuItemRow extends ContainerWidget {

    private final int progress;
    private String label;
    private WidgetFont nameFont;
    private WidgetFont valueFont;
    private LoadingBar badge;
    public VideoFile model;

    public final boolean isFocusable() {
        return true;
    }

    public MenuItemRow(VideoFile model, int progress, int width) {
        this.model = model;
        this.progress = progress;
        nameFont = FontFactory.getLabelFont();
        valueFont = FontFactory.getValueFont();

        // A progress of -1 means no badge, and no room is reserved for one.
        if (progress != -1) {
            // Create a progress badge.
            badge = new LoadingBar(0, 0, 30, 6);
            badge.setProgress(this.progress);
            addChild(badge);
        }
        // The height is one label line plus 4 pixels, giving 2 above and 2 below the text.
        setBounds(0, 0, width, nameFont.getHeight() + 4);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        // Draw selection box.
        if (isFocusOwner()) {
            painter.setColor(0xffdf8c);
            painter.drawRoundRect(x, y, width - 2, height - 1, 4, 4);
        }

        // Draw label.
        nameFont.drawString(painter, label, x + 4, y + 2);

        // Draw value at right.
        valueFont.drawString(painter, model.getSizeText(),
                x + (width - valueFont.stringWidth(model.getSizeText()) - 4),
                y + 2);

        super.paint(painter, x, y);
    }

    public final void onResize(int offsetX, int offsetY, int lastWidth, int lastHeight) {
        int timeWidth = valueFont.stringWidth(this.model.getSizeText());
        int maxLabelWidth = width - timeWidth - 8;
        if (progress != -1) {
            // The 34 pixels reserve the 30-pixel badge plus a 4-pixel gap. For example, width 200
            // with size text 40 wide gives 152 for the label, or 118 with a badge.
            maxLabelWidth -= 34;
        }
        label = LineBreaker.truncate(this.model.getLabelText(), nameFont, maxLabelWidth, false);
        if (badge != null) {
            int buttonX = width - timeWidth - 8 - 30;
            int buttonY = 2 + (nameFont.getHeight() - 6) / 2;
            badge.setBounds(buttonX, buttonY, 30, 6);
        }
    }
}
