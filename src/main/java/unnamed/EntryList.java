package unnamed;

import java.util.Vector;

/**
 * Horizontal strip of feed entries, drawn as thumbnails with the selected one framed. Left and
 * right move the selection, and the owner is told of every new selection.
 */
public final class EntryList extends Widget {

    /** Width of one slot: the thumbnail frame plus the gap after it. */
    private static final int SLOT_WIDTH = 84;
    private static final int THUMB_WIDTH = 80;
    private static final int THUMB_HEIGHT = 60;

    public VideoListPage owner;
    private Vector entries = new Vector();
    private int selectedIndex = -1;
    private int firstVisible;
    private int totalCount;

    public EntryList(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final boolean isFocusable() {
        return true;
    }

    /**
     * Replaces the entries with the feed's first page and selects the first one.
     * @param count the number of results in the whole feed
     */
    public final void loadItems(Vector feedEntries, int count) {
        entries = new Vector();
        addItems(feedEntries);
        totalCount = count;
        firstVisible = 0;
        // An empty feed leaves no selection (-1), so getSelected() returns null until entries
        // arrive.
        selectedIndex = entries.size() > 0 ? 0 : -1;
        invalidate();
    }

    /**
     * Appends the next page of the feed, numbering each entry by its place in the feed: index from
     * 0, thumbWidth (the title-bar counter) from 1.
     */
    public final void addItems(Vector feedEntries) {
        for (int i = 0; i < feedEntries.size(); i++) {
            VideoEntry entry = (VideoEntry) feedEntries.elementAt(i);
            // Numbering continues from the entries already held. With 10 loaded, the next page
            // starts at index 10 and counter 11.
            entry.index = entries.size();
            entry.thumbWidth = entry.index + 1;
            entries.addElement(entry);
        }
        invalidate();
    }

    public final int getItemCount() {
        return entries.size();
    }

    public final VideoEntry getSelected() {
        if (selectedIndex == -1) {
            return null;
        }
        return (VideoEntry) entries.elementAt(selectedIndex);
    }

    public final boolean hasSelection() {
        return selectedIndex != -1;
    }

    public final boolean isEmpty() {
        return entries.size() == 0;
    }

    /**
     * The count shown in the title bar: the feed's result count, or the entries loaded if more.
     */
    public final int getDisplayCount() {
        return Math.max(totalCount, entries.size());
    }

    /**
     * Left (3) and right (4) move the selection and return -2; other keys return -1.
     */
    public final int onKey(KeyEvent event) {
        int index;
        switch (event.action) {
            case 3:
                index = selectedIndex - 1;
                break;
            case 4:
                index = selectedIndex + 1;
                break;
            default:
                return -1;
        }
        // At either end the selection stays put and -1 is returned, so the key is not consumed.
        // With no entries, every move lands here.
        if (index < 0 || index >= entries.size()) {
            return -1;
        }
        selectedIndex = index;
        // Scrolls so the selected slot is inside the strip.
        int visible = Math.max(1, width / SLOT_WIDTH);
        if (selectedIndex < firstVisible) {
            firstVisible = selectedIndex;
        } else if (selectedIndex >= firstVisible + visible) {
            // Keeps the selection in the last visible slot. With 2 visible, selecting 5 makes 4
            // the first.
            firstVisible = selectedIndex - visible + 1;
        }
        invalidate();
        if (owner != null) {
            // The owner is told only after the selection and scroll position are both updated.
            owner.setEntry(getSelected());
        }
        return -2;
    }

    /**
     * Paints the strip at its own offset from the given origin, for a parent that skips its other
     * children.
     */
    public final void drawContent(ScreenPainter painter, int x, int y) {
        paint(painter, x + offsetX, y + offsetY);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        painter.setColor(0x222222);
        painter.fillRect(x, y, width, height);
        int top = y + (height - THUMB_HEIGHT) / 2;
        int left = x + 4;
        // Stops at the first slot that would start past the right edge, so the last drawn slot may
        // be cut off.
        for (int i = firstVisible; i < entries.size() && left < x + width; i++) {
            VideoEntry entry = (VideoEntry) entries.elementAt(i);
            painter.setColor(0x444444);
            painter.fillRect(left, top, THUMB_WIDTH, THUMB_HEIGHT);
            if (entry.thumbnail != null) {
                // The clip is saved and restored so an oversized thumbnail is cropped to its frame
                // without clipping the slots drawn after it.
                TextWrapper.saveClip(painter);
                painter.setClipRect(left, top, THUMB_WIDTH, THUMB_HEIGHT);
                painter.drawImage(entry.thumbnail, left + (THUMB_WIDTH - entry.thumbnail.getWidth()) / 2,
                        top + (THUMB_HEIGHT - entry.thumbnail.getHeight()) / 2);
                TextWrapper.restoreClip(painter);
            }
            if (i == selectedIndex) {
                painter.setColor(0xffdf8c);
                // drawRect spans width + 1 pixels, so these two rectangles make a 2-pixel frame
                // just outside the thumbnail.
                painter.drawRect(left - 1, top - 1, THUMB_WIDTH + 1, THUMB_HEIGHT + 1);
                painter.drawRect(left - 2, top - 2, THUMB_WIDTH + 3, THUMB_HEIGHT + 3);
            }
            left += SLOT_WIDTH;
        }
    }
}
