/*
 * Paints a filled background, then the image centered and clipped to the box, then an optional
 * one-pixel border on top.
 */
package unnamed;

public final class ImageBox extends Widget
{
    private Diagnostics image;
    public boolean showBorder = true;
    private int borderColor;

    public final void paint(ScreenPainter painter, int x, int y)
    {
        painter.setColor(4473924);
        painter.fillRect(x, y, this.width, this.height);

        if (this.image != null) {
            // The clip is saved and restored around the draw, so the narrowed clip does not carry
            // over to later painting.
            TextWrapper.saveClip(painter);
            painter.setClipRect(x, y, this.width, this.height);
            // Centers the image even when it is larger than the box. A 100-wide image in a 60-wide
            // box starts 20 pixels left of x, and the clip cuts off the overhang.
            int imageX = x - (this.image.getWidth() - this.width) / 2;
            int imageY = y - (this.image.getHeight() - this.height) / 2;
            painter.drawImage(this.image, imageX, imageY);
            TextWrapper.restoreClip(painter);
        }

        if (this.showBorder) {
            painter.setColor(this.borderColor);
            // Subtracting 1 keeps the outline inside the box area.
            painter.drawRect(x, y, this.width - 1, this.height - 1);
        }
    }

    public final boolean hasImage()
    {
        return null != this.image;
    }

    public final void setImage(Diagnostics image)
    {
        this.image = image;
        invalidate();
    }

    public final void setBorderColor(int color)
    {
        // Setting a color also turns the border back on; neither change calls invalidate.
        this.showBorder = true;
        this.borderColor = color;
    }

    public ImageBox(int x, int y, int width, int height)
    {
        super(x, y, width, height);

        this.borderColor = 16768908;
    }
}
