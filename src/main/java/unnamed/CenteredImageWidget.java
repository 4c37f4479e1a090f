package unnamed;

/**
 * Fills its area with black and draws an optional image centred inside it.
 */
public final class CenteredImageWidget extends Widget {
    private Diagnostics image;
    private int offsetX2;
    private int offsetY2;

    public final void onResize(int newWidth, int newHeight, int oldWidth, int oldHeight) {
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
            painter.drawImage(this.image, x + this.offsetX2, y + this.offsetY2);
        }
    }

    /**
     * Recomputed on resize and whenever the image changes. An image larger than the widget gets a
     * negative offset and is cropped equally on both sides.
     */
    private void centerImage() {
        if (this.image == null) {
            return;
        }
        this.offsetX2 = (this.width - this.image.getWidth()) / 2;
        this.offsetY2 = (this.height - this.image.getHeight()) / 2;
    }
}
