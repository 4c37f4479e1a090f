/*
 * A 200 by 100 dialog for picking a rating for a video. It shows a title, the video title in up to
 * two truncated lines, and a rating bar with arrow images on either side. The constructor lays out
 * the children top to bottom and centres each one horizontally, then places the arrows from the
 * bar's final position. onKey moves the rating, and getRating reads the bar's current value.
 */
package unnamed;

public final class RatingDialog extends ListDialog {

    private final CenteredText titleLabel;
    private final CenteredText valueLabel;
    private final RatingBar ratingBar;

    /**
     * Arrow images; their positions are computed once in the constructor from the rating bar's
     * place.
     */
    private final Diagnostics leftArrow;
    private final Diagnostics rightArrow;

    private final int leftArrowX;
    private final int rightArrowX;

    private final int arrowY;

    public final boolean isFocusable() {
        return true;
    }

    public final int getRating() {
        return ratingBar.rating;
    }

    private void centerItem(Widget item) {
        // Uses the dialog width, so the bounds from the super constructor must already be set; a
        // 186-wide label in a 200-wide dialog gets offset 7.
        item.setOffsetX((width - item.width) / 2);
    }

    public final void setVideo(VideoEntry eventData) {
        // Each new video starts at rating 3 rather than keeping the previous choice.
        ratingBar.setRating(3);
        valueLabel.layoutLines(eventData.title);
    }

    public final int onKey(KeyEvent event) {
        // Digit keys are passed on unhandled, whatever their action value.
        if (event.isDigit()) {
            return -1;
        }

        switch (event.action) {
        // Actions 1 and 4 raise the rating, 2 and 3 lower it.
        case 1:
        case 4:
            ratingBar.incrementRating();
            // -2 marks the key as consumed; -1 lets it be handled elsewhere.
            return -2;
        case 2:
        case 3:
            ratingBar.decrementRating();
            return -2;
        default:
            return -1;
        }
    }

    public final void paint(ScreenPainter destination, int offsetX, int offsetY) {
        // The arrows are drawn after the children, so they appear on top of them.
        super.paint(destination, offsetX, offsetY);
        destination.drawImage(leftArrow, offsetX + leftArrowX, offsetY + arrowY);
        destination.drawImage(rightArrow, offsetX + rightArrowX, offsetY + arrowY);
    }

    public RatingDialog() {

        super(0, 0, 200, 100);

        titleLabel = new CenteredText(7, 7, FontFactory.getTitleFont(), Strings.rateLabel);
        addChild(titleLabel);
        // 186 is the 200-pixel dialog width minus 7 pixels on each side.
        titleLabel.setWidth(186);
        titleLabel.layoutLines(Strings.rateLabel);
        centerItem(titleLabel);

        valueLabel = new CenteredText(7, titleLabel.getBottom() + 7, FontFactory.selectedFont(), "");
        valueLabel.setWidth(186);
        valueLabel.setMaxLines(2);
        valueLabel.setTruncate(true);
        centerItem(valueLabel);
        addChild(valueLabel);

        ratingBar = new RatingBar(true);
        // The bar's bottom sits 14 pixels above the dialog's 100-pixel bottom edge.
        ratingBar.setOffsetY(100 - ratingBar.height - 14);
        centerItem(ratingBar);
        addChild(ratingBar);

        leftArrow = Diagnostics.loadImage(3);
        rightArrow = Diagnostics.loadImage(4);
        Diagnostics.assertEquals("Both arrow images should have the same height.", leftArrow.getHeight(),
                rightArrow.getHeight());
        // The arrow top is centred on the bar and moved down one pixel; a bar 20 high at y 60 with
        // 12-pixel arrows gives 60 + 1 + 4 = 65.
        arrowY = ratingBar.offsetY + 1 + (ratingBar.height - leftArrow.getHeight()) / 2;
        // Both arrows sit 7 pixels outside the ends of the bar.
        leftArrowX = ratingBar.offsetX - leftArrow.getWidth() - 7;
        rightArrowX = ratingBar.getRight() + 7;

        label = new SoftKeyCommands(Strings.cancelLabel, 29, null, -1, Strings.rateLabel, 91);
    }
}
