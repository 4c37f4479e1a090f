package unnamed;

/**
 * Overlay laid over the video area at the end of the media: the play image in the centre, inside a
 * rounded frame unless the layout is compact, to show that the centre key replays.
 */
public final class StatusPanel extends Widget {

    private final Diagnostics playImage;
    private final boolean compact;

    public StatusPanel(int x, int y, int width, int height, boolean compact) {
        super(x, y, width, height);
        this.compact = compact;
        this.playImage = Diagnostics.loadImage(10);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        // Black over the whole panel first, so only the image and its frame show.
        painter.setColor(0);
        painter.fillRect(x, y, width, height);
        int w = playImage.getWidth();
        int h = playImage.getHeight();
        int cx = x + width / 2;
        int cy = y + height / 2;
        if (!compact) {
            // The frame is twice the image size.
            painter.setColor(0x444444);
            painter.fillRoundRect(cx - w, cy - h, w * 2, h * 2, 8, 8);
            painter.setColor(0xaaaaaa);
            // One pixel smaller than the fill, so the outline's right and bottom edges lie on the
            // fill's last pixels. With a 32-pixel image the frame spans 64.
            painter.drawRoundRect(cx - w, cy - h, w * 2 - 1, h * 2 - 1, 8, 8);
        }
        painter.drawImage(playImage, cx - w / 2, cy - h / 2);
    }
}
