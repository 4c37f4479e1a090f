/*
 * Draws a volume indicator as a lead icon followed by bar icons, the first barCount filled and the
 * rest empty up to six in all, each one pixel apart. setLevel turns a level into a bar count.
 */
package unnamed;

public final class VolumeMeter extends Widget {

    /**
     * Number of filled bars drawn after the lead icon; starts at 3.
     */
    private int barCount;
    private Diagnostics leadIcon;
    private Diagnostics filledIcon;
    private Diagnostics emptyIcon;

    public final void paint(ScreenPainter destination, int offsetX, int offsetY) {
        int currentX = offsetX;
        // The lead icon is drawn at the start and the filled and empty icons follow it.
        destination.drawImage(leadIcon, currentX, offsetY);
        currentX += leadIcon.getWidth() + 1;

        for (int i = 0; i < barCount; i++) {
            destination.drawImage(filledIcon, currentX, offsetY);
            currentX += filledIcon.getWidth() + 1;
        }
        // Empty icons make up the rest of the six bars.
        for (int i = barCount; i < 6; i++) {
            destination.drawImage(emptyIcon, currentX, offsetY);
            currentX += emptyIcon.getWidth() + 1;
        }
    }

    public VolumeMeter(int offsetX, int offsetY) {
        super(offsetX, offsetY, 25, 12);
        barCount = 3;
        leadIcon = Diagnostics.loadImage(21);
        filledIcon = Diagnostics.loadImage(22);
        emptyIcon = Diagnostics.loadImage(23);
    }

    public final void setLevel(int value) {
        if (value < 100) {
            // Integer division in steps of 17: level 50 gives 2 bars and 99 gives 5, so only 100
            // or more reaches 6.
            barCount = value / 17;
        } else {
            barCount = 6;
        }
    }
}
