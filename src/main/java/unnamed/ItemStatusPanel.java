/*
 * A 36-pixel strip that shows an entry's author and view count after labels on two text rows. A
 * rating bar sits at the top right, and a rating-count text is right-aligned on the second row.
 * setItem fills the texts from a VideoEntry. The x positions computed in the constructor and in
 * onResize place those texts for paint.
 */
package unnamed;

public final class ItemStatusPanel extends ContainerWidget {

    private WidgetFont nameFont;
    private WidgetFont valueFont;
    private String authorText = " ";
    private String label = " ";
    private String suffix = "";
    private RatingBar ratingBar;
    public int nameWidth;
    public int valueWidth;
    public int suffixX;

    public final void paint(ScreenPainter painter, int x, int y) {
        nameFont.drawString(painter, Strings.authorLabel, x + 8 - 1, y + 4);
        nameFont.drawString(painter, Strings.viewsLabel, x + 8 - 1, y + 16);
        valueFont.drawString(painter, authorText, x + nameWidth, y + 4);
        valueFont.drawString(painter, label, x + valueWidth, y + 16);
        valueFont.drawString(painter, suffix, x + suffixX, y + 16);
        super.paint(painter, x, y);
    }

    public final void setItem(VideoEntry entry) {
        // The author is cut to fit between the end of the author label and the rating bar's left
        // edge.
        authorText = LineBreaker.truncate(entry.author, valueFont,
                ratingBar.offsetX - nameWidth, false);
        label = Integer.toString(entry.viewCount);
        ratingBar.setRating(entry.rating);
        // Zero ratings show no suffix, and exactly one picks the singular pattern; for example, 5
        // formats ratingCountMany with "5".
        if (entry.ratingCount != 0) {
            final String format = (entry.ratingCount == 1) ? Strings.ratingCountOne : Strings.ratingCountMany;
            suffix = TextUtil.formatMessage(format,
                    new String[]{Integer.toString(entry.ratingCount)});
        } else {
            suffix = "";
        }
        // Right-aligns the suffix 8 pixels from the right edge, so this must be redone whenever
        // the suffix text changes.
        suffixX = width - 8 - valueFont.stringWidth(suffix);
    }

    public ItemStatusPanel(int offsetX, int offsetY, int width) {
        super(offsetX, offsetY, width, 36);
        this.nameFont = FontFactory.getFont();
        this.valueFont = FontFactory.getSmallFont();
        this.ratingBar = new RatingBar(false);
        // The rating bar's right edge sits 5 pixels inside the panel edge: the 8-pixel margin
        // minus 3.
        this.ratingBar.setOffsetX(this.width - 8 + 3 -
                this.ratingBar.width);
        this.ratingBar.setOffsetY(2);
        addChild(this.ratingBar);
        nameWidth = 8 + nameFont.stringWidth(Strings.authorLabel);
        valueWidth = 8 + nameFont.stringWidth(Strings.viewsLabel);
        suffixX = this.width - 8 - valueFont.stringWidth(suffix);
    }

    public final void onResize(int offsetX, int offsetY, int lastWidth, int lastHeight) {
        this.ratingBar.setOffsetX(width - 8 + 3 -
                this.ratingBar.width);
        suffixX = width - 8 - valueFont.stringWidth(suffix);
    }
}
