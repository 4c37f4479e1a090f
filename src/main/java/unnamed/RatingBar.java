/*
 * Draws a row of five stars, the first rating ones from the red image and the rest from the white
 * one, and sizes itself from the red star. The increment and decrement methods step the rating by
 * one and repaint; setRating does not repaint.
 */
package unnamed;

public final class RatingBar extends Widget
{
    private final Diagnostics redStar;
    private final Diagnostics whiteStar;
    public int rating;

    public final void paint(ScreenPainter painter, int x, int y)
    {
        // Stars start 1 pixel right of and 1 below the origin, which matches the 2 pixels added to
        // the width and height.
        int i = x + 0;

        int j = y + 1;

        for (int k = 0; k < this.rating; k++) {
            painter.drawImage(this.redStar, i + 1, j);
            i += this.redStar.getWidth() + 0;
        }

        for (int k = this.rating; k < 5; k++) {
            painter.drawImage(this.whiteStar, i + 1, j);
            i += this.whiteStar.getWidth() + 0;
        }
    }

    public final void setRating(int rating)
    {
        boolean inRange = (rating >= 0) && (rating <= 5);
        Diagnostics.assertTrue("Ratings should be between 0 and 5.", inRange);
        this.rating = rating;
    }

    public RatingBar(boolean alternate)
    {
        super(0, 0, 0, 0);

        if (alternate) {
            this.redStar = Diagnostics.loadImage(33);
            this.whiteStar = Diagnostics.loadImage(34);
        } else {
            this.redStar = Diagnostics.loadImage(1);
            this.whiteStar = Diagnostics.loadImage(2);
        }

        // Both images must match in size, because the width and height below use only redStar.
        Diagnostics.assertEquals("Red and white stars' width should be the same.", this.redStar.getWidth(), this.whiteStar.getWidth());
        Diagnostics.assertEquals("Red and white stars' height should be the same.", this.redStar.getHeight(), this.whiteStar.getHeight());

        setWidth(2 + this.redStar.getWidth() * 5 + 0);

        setHeight(2 + this.redStar.getHeight());
    }

    public final void decrementRating()
    {
        // Stops at 1, so decrementing never reaches 0, even though setRating accepts 0.
        if (this.rating > 1) {
            this.rating -= 1;
            invalidate();
        }
    }

    public final void incrementRating()
    {
        if (this.rating < 5) {
            this.rating += 1;
            invalidate();
        }
    }
}
