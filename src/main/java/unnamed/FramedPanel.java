package unnamed;

/**
 * Base panel with a header image and a title bar.
 */
public class FramedPanel extends ContainerWidget {

    public boolean patternBackground = true;
	public boolean usesPatternBackground() {
		return patternBackground;
	}

    public boolean isModal() {
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean isSelectable() {
        return false;
    }

    public int getSelectedIndex() {
        return 0;
    }

    public int getItemCount() {
        return 0;
    }

    public VideoEntry getSelectedEntry() {
        return null;
    }

    public Diagnostics getIcon() {
        return null;
    }

    public void setValue(int value) {

    }

    public void setActive(boolean active) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onLeave() {

    }

    /** Called when this panel becomes, or stops being, the current page. */
    public void setCurrent(boolean current) {
    }

    /** Called with a key code forwarded by the screen to the current page. */
    public void processKey(int keyCode) {
    }

    /** Height of the header image (24) plus the title bar (20) below it. */
    public static int getHeaderHeight() {
        return 24 + 20;
    }

    /** Called when subwidget sizes need to be recalculated. */
    public void layout() {

    }

    /**
     * Sets the version info and refreshes the screen if this panel is the
     * current page.
     */
    public final void setInfo(SoftKeyCommands newInfo) {
        info = newInfo;
        // Skipped while the command box is open, so the new info is stored but the screen is not
        // redrawn until a later refresh.
        if (screen.currentPage == this && !screen.isEditing()) {
            screen.refreshCurrent();
        }
    }

    public boolean tiled;

    public void paint(ScreenPainter painter, int x, int y) {
        super.paint(painter, x, y);
        // Tiles the whole panel with the 32 image, clipped to the panel bounds; state is saved
        // first so the clip does not leak into later painting.
        if (tiled) {
            TextWrapper.saveClip(painter);
            painter.setClipRect(x, y, width, height);
            Diagnostics tile = Diagnostics.loadImage(32);
            int w = tile.getWidth();
            int h = tile.getHeight();
            int areaWidth = width;
            int areaHeight = height;
            // Steps by the tile size, so a 100 by 50 panel with a 32 by 32 tile draws 4 by 2
            // tiles, the last ones cut by the clip.
            for (int i = 0; i < areaWidth; i += w) {
                for (int j = 0; j < areaHeight; j += h) {
                    painter.drawImage(tile, x + i, y + j);
                }
            }
            TextWrapper.restoreClip(painter);
        }
    }

    public CenteredImageWidget headerImage;
    public TitleBar titleBar;
    public RootScreen screen;
    public FramedPanel parent2;
    public SoftKeyCommands info;

    public void onResize(int offsetX, int offsetY, int lastWidth, int lastHeight) {
        // Only a real size change re-widths the children and re-runs layout, so a pure move costs
        // nothing.
        if (lastWidth != width || lastHeight != height) {
            headerImage.setWidth(width);
            titleBar.setWidth(width);
            layout();
        }
    }

    public FramedPanel(RootScreen screen, SoftKeyCommands info) {
        this(screen, info, null);
    }

    /**
     * The title bar is placed directly below the header image, so the image must be set before the
     * bar is created; a null title picks the bar variant with a hidden bar indicator.
     */
    public FramedPanel(RootScreen screen, SoftKeyCommands info, String title) {
        super(0, 0, screen.width, screen.getContentHeight());
        this.screen = screen;
        this.info = info;
        // Create the graphic.
        headerImage = new CenteredImageWidget(0, 0, width);
        headerImage.setImage(Diagnostics.loadImage(0));
        addChild(headerImage);
        // Create the title area.
        if (title == null) {
            titleBar = new TitleBar(0, headerImage.getBottom(), width);
        } else {
            titleBar = new TitleBar(0, headerImage.getBottom(), width, title);
        }
        addChild(titleBar);
    }
}
