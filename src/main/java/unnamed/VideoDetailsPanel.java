package unnamed;

/**
 * This switches between a loading animation, a message and the item
 * details.
 */
public final class VideoDetailsPanel extends ContainerWidget {

    private static final int LEFT_WIDTH = 92;
    private static final int BUTTON_HEIGHT = 36;
    private static final int PADDING = 4;
    private static final int THUMBNAIL_HEIGHT = 58;

    private WrappedText nameField;
    private TimeWidget durationField;
    private ItemStatusPanel buttonBar;
    private int maxHeight;
    private ImageBox preview;
    private AnimatedTicker letterGrid;
    private WrappedText hintField;
    private boolean closable;
    public VideoEntry item;

    /**
     * Focus is allowed only for forms built as closable.
     */
    public final boolean isFocusable() {
        return closable;
    }

    public final void saveItem() {
        // Restores the item thumbnail only if the preview currently has no image.
        if (item != null && !preview.hasImage()) {
            preview.setImage(item.thumbnail);
            preview.showBorder = false;
        }
    }

    private void setControlsEnabled(boolean value) {
        preview.setVisible(value);
        nameField.setVisible(value);
        durationField.setVisible(value);
        buttonBar.setVisible(value);
    }

    private void centerChild(Widget w) {
        w.setOffsetX((width - w.width) / 2);
        w.setOffsetY((height - w.height) / 2);
    }

    /**
     * Collapsing removes the button bar and shrinks the form to just below the preview plus 4
     * pixels; expanding restores the height given at construction.
     */
    public final void setListMode(boolean desired) {
        if (desired) {
            addChild(buttonBar);
            setHeight(maxHeight);
        } else {
            removeChild(buttonBar);
            setHeight(preview.getBottom() + PADDING);
        }
        // Re-centres the loading animation vertically because the height just changed.
        letterGrid.setOffsetY((height - letterGrid.height) / 2);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        super.paint(painter, x, y);
        // The focused form gets a solid 2 pixel frame; the unfocused one gets a thin rounded
        // outline instead.
        if (isFocusOwner()) {
            painter.setColor(0xffdf8c);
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
        nameField = new WrappedText(100, PADDING, this.width - LEFT_WIDTH -
                PADDING * 3, 2, FontFactory.getFont(), "", false);
        addChild(nameField);
        durationField = new TimeWidget(100, nameField.getBottom() + 6, this.width - LEFT_WIDTH -
                PADDING * 3);
        addChild(durationField);
        // The button bar sits in the bottom 36 pixels, nudged 2 pixels up from the padding.
        buttonBar = new ItemStatusPanel(0, this.height - BUTTON_HEIGHT + PADDING - 2, this.width);
        addChild(buttonBar);
        letterGrid = new AnimatedTicker(0, 0,
                Diagnostics.loadImage(28), "abcdefgh");
        centerChild(letterGrid);
        addChild(letterGrid);
        letterGrid.setVisible(false);
        hintField = new WrappedText(0, 0,
                FontFactory.getSmallFont(), Strings.noVideosText);
        centerChild(hintField);
        addChild(hintField);
        hintField.setVisible(false);
    }

    /**
     * The item must be non-null; setting it also hides the loading and message views.
     */
    public final void setItem(VideoEntry item) {
        this.item = item;
        nameField.setLabel(this.item.title);
        buttonBar.setItem(this.item);
        preview.setImage(this.item.thumbnail);
        durationField.time = this.item.getDurationText();
        durationField.setOffsetY(nameField.getBottom() + 6);
        // Reset state.
        letterGrid.setVisible(false);
        hintField.setVisible(false);
        setControlsEnabled(true);
    }

    /**
     * Shows only the status message, hiding both the animation and the details.
     */
    public final void showInput() {
        letterGrid.setVisible(false);
        hintField.setVisible(true);
        setControlsEnabled(false);
    }

    /**
     * Shows only the loading animation.
     */
    public final void showList() {
        letterGrid.setVisible(true);
        hintField.setVisible(false);
        setControlsEnabled(false);
    }
}
