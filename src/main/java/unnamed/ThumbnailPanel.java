package unnamed;

/**
 * Backdrop of the player page before playback: a frame that grows from the thumbnail's size to the
 * video area, with the thumbnail drawn in its centre. It is ready once the frame fills the area.
 */
public final class ThumbnailPanel extends Widget {

    /** Length of the intro in timer ticks (milliseconds). */
    private static final int INTRO_TIME = 400;

    private Diagnostics thumbnail;
    private int thumbWidth;
    private int thumbHeight;
    private int elapsed;
    // The video area, in panel coordinates.
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;

    public ThumbnailPanel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Sets the image and the size it is first shown at, and restarts the intro.
     */
    public final void setThumbnail(Diagnostics image, int thumbWidth, int thumbHeight) {
        this.thumbnail = image;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        // Resetting elapsed makes isReady false again until the intro has run its 400 ms.
        this.elapsed = 0;
        invalidate();
    }

    public final boolean isReady() {
        return elapsed >= INTRO_TIME;
    }

    public final void onTimer(int delta) {
        // Counting stops once the intro ends, so later ticks add no repaints; elapsed may end
        // above INTRO_TIME.
        if (elapsed < INTRO_TIME) {
            elapsed += delta;
            invalidate();
        }
    }

    /**
     * The player passes the video area through changeBounds after setting the panel bounds, so the
     * last rectangle received is the area the frame grows into.
     */
    public final void onResize(int x, int y, int width, int height) {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        painter.setColor(0);
        painter.fillRect(x, y, width, height);
        // Clamped, since the last tick can take elapsed past INTRO_TIME.
        int step = Math.min(elapsed, INTRO_TIME);
        // Linear growth: an 80-wide start, a 240-wide area and 200 ms elapsed give 80 + 160 * 200
        // / 400 = 160.
        int w = thumbWidth + (areaWidth - thumbWidth) * step / INTRO_TIME;
        int h = thumbHeight + (areaHeight - thumbHeight) * step / INTRO_TIME;
        int cx = x + areaX + areaWidth / 2;
        int cy = y + areaY + areaHeight / 2;
        painter.setColor(0x222222);
        painter.fillRect(cx - w / 2, cy - h / 2, w, h);
        if (thumbnail != null) {
            // The image keeps its own size; only the frame grows around it.
            painter.drawImage(thumbnail, cx - thumbnail.getWidth() / 2, cy - thumbnail.getHeight() / 2);
        }
    }
}
