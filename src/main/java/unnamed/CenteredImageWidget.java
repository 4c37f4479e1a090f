/*
 * Draws a widget of fixed height 24 filled with color 0, with an optional image centred on it. The
 * centring offset is recomputed when the image is set or the widget is resized, and paint adds
 * that offset to the drawing origin.
 */
package unnamed;

public final class CenteredImageWidget extends Widget {
    private Diagnostics image;
    private int imageX;
    private int imageY;

    public final void onResize(int x, int y, int oldWidth, int oldHeight) {
        centerImage();
    }

    public final void setImage(Diagnostics image) {
        this.image = image;
        centerImage();
    }

    public CenteredImageWidget(int x, int y, int width) {
        super(x, y, width, 24);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        painter.setColor(0);
        painter.fillRect(x, y, this.width, this.height);
        if (this.image != null) {
            painter.drawImage(this.image, x + this.imageX, y + this.imageY);
        }
    }

    private void centerImage() {
        if (this.image == null) {
            return;
        }
        // Integer division rounds toward zero. For example, width 100 and image width 40 gives
        // offset 30, and an image larger than the widget gets a negative offset.
        this.imageX = (this.width - this.image.getWidth()) / 2;
        this.imageY = (this.height - this.image.getHeight()) / 2;
    }
}
