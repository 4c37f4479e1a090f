/*
 * A bordered panel that shows one of three states. These are the item details (thumbnail, title,
 * duration and status strip), a centered loading ticker, or a centered hint text. setItem fills in
 * and shows the details, showList shows the ticker and showInput shows the hint, each hiding the
 * other states. setListMode adds or removes the status strip and switches the panel between its
 * full height and the bottom of the thumbnail.
 */
package unnamed;

/**
 * This switches between a loading animation, a message and the item
 * details.
 */
public final class VideoDetailsPanel extends ContainerWidget {

    private static final int LEFT_WIDTH = 92;
    private static final int STATUS_BAR_HEIGHT = 36;
    private static final int PADDING = 4;
    private static final int THUMBNAIL_HEIGHT = 58;

    private WrappedText nameField;
    private TimeWidget durationField;
    private ItemStatusPanel statusBar;
    private int maxHeight;
    private ImageBox preview;
    private AnimatedTicker loadingTicker;
    private WrappedText hintField;
    private boolean closable;
    public VideoEntry item;

    /**
     * Only panels built as closable take focus, and only a focused panel gets the highlight frame
     * in paint.
     */
    public final boolean isFocusable() {
        return closable;
    }

    public final void saveItem() {
        // Fills in the thumbnail only when none is shown yet, and turns its border off.
        if (item != null && !preview.hasImage()) {
            preview.setImage(item.thumbnail);
            preview.showBorder = false;
        }
    }

    private void setDetailsVisible(boolean value) {
        preview.setVisible(value);
        nameField.setVisible(value);
        durationField.setVisible(value);
        statusBar.setVisible(value);
    }

    private void centerChild(Widget w) {
        w.setOffsetX((width - w.width) / 2);
        w.setOffsetY((height - w.height) / 2);
    }

    public final void setListMode(boolean desired) {
        if (desired) {
            // Full mode restores the constructor height. Compact mode ends 4 pixels below the
            // thumbnail: 4 + 58 + 4 = 66.
            addChild(statusBar);
            setHeight(maxHeight);
        } else {
            removeChild(statusBar);
            setHeight(preview.getBottom() + PADDING);
        }
        // The ticker is re-centered vertically for the new height.
        loadingTicker.setOffsetY((height - loadingTicker.height) / 2);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        super.paint(painter, x, y);
        if (isFocusOwner()) {
            painter.setColor(0xffdf8c);
            // Focus draws a 2-pixel frame from four filled strips; otherwise a thin rounded
            // outline is drawn.
            painter.fillRect(x, y, width, 2);
            painter.fillRect(x, y, 2, height);
            painter.fillRect(x + width - 2, y, 2, height);
            painter.fillRect(x, y + height - 2, width, 2);
        } else {
            painter.setColor(0xaaaaaa);
            painter.drawRoundRect(x, y, width - 1, height - 1, 5, 5);
        }
    }

    public VideoDetailsPanel(int offsetX, int offsetY, int width, int height, boolean closable) {
        super(offsetX, offsetY, width, height);
        this.closable = closable;
        maxHeight = height;
        preview = new ImageBox(PADDING, PADDING, LEFT_WIDTH,
                THUMBNAIL_HEIGHT);
        preview.setBorderColor(0xffdf8c);
        addChild(preview);
        // The text column starts at x 100, right of the 92-pixel thumbnail with 4-pixel padding on
        // each side. It spans the width left after the thumbnail and three paddings.
        nameField = new WrappedText(100, PADDING, this.width - LEFT_WIDTH -
                PADDING * 3, 2, FontFactory.getFont(), "", false);
        addChild(nameField);
        durationField = new TimeWidget(100, nameField.getBottom() + 6, this.width - LEFT_WIDTH -
                PADDING * 3);
        addChild(durationField);
        // The status strip starts 34 pixels above the panel's bottom; for example, at y 86 for
        // height 120.
        statusBar = new ItemStatusPanel(0, this.height - STATUS_BAR_HEIGHT + PADDING - 2, this.width);
        addChild(statusBar);
        loadingTicker = new AnimatedTicker(0, 0,
                Diagnostics.loadImage(28), "abcdefgh");
        centerChild(loadingTicker);
        addChild(loadingTicker);
        loadingTicker.setVisible(false);
        hintField = new WrappedText(0, 0,
                FontFactory.getSmallFont(), Strings.noVideosText);
        centerChild(hintField);
        addChild(hintField);
        hintField.setVisible(false);
    }

    public final void setItem(VideoEntry item) {
        this.item = item;
        nameField.setLabel(this.item.title);
        statusBar.setItem(this.item);
        preview.setImage(this.item.thumbnail);
        durationField.time = this.item.getDurationText();
        // The duration is moved to follow the title's bottom, since the title's height may change
        // with its new text.
        durationField.setOffsetY(nameField.getBottom() + 6);
        // Reset state.
        loadingTicker.setVisible(false);
        hintField.setVisible(false);
        setDetailsVisible(true);
    }

    public final void showInput() {
        loadingTicker.setVisible(false);
        hintField.setVisible(true);
        setDetailsVisible(false);
    }

    public final void showList() {
        loadingTicker.setVisible(true);
        hintField.setVisible(false);
        setDetailsVisible(false);
    }
}
