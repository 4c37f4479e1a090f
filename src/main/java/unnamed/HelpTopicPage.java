package unnamed;

/**
 * Panel showing an icon with a wrapped text beside it, below the header; the help topic page.
 */
public final class HelpTopicPage extends FramedPanel {

    public ImageItem icon;
    public WrappedText bodyText;

    public HelpTopicPage(RootScreen menu, SoftKeyCommands info, String title) {
        super(menu, info, title);

        final int padding = 10;
        int x = padding;
        int y = VideoLibraryScreen.getHeaderHeight() + 7;

        Diagnostics image = Diagnostics.loadImage(24);

        icon = new ImageItem(x, y, image);
        addChild(icon);
        int labelPadding = 5;
        x += icon.width + labelPadding;
        // The text fills the width from after the icon to 10 pixels from the right edge.
        bodyText = new WrappedText(x, y, width - padding - x, FontFactory.getDefaultFont(), "");
        addChild(bodyText);
        // The header goes on top again, so text scrolled up passes under it.
        removeChild(headerImage);
        addChild(headerImage);
        removeChild(titleBar);
        addChild(titleBar);
    }

    public final void setText(String text) {
        bodyText.setText(text);
        // A new text starts at the top again, level with the icon, whatever the previous text was
        // scrolled to.
        bodyText.setOffsetY(icon.offsetY);
    }

    public final void setTitle(String title) {
        titleBar.setCaption(title);
    }

    /**
     * Up and down scroll a long text by one line; other keys pass on.
     */
    public final int onKey(KeyEvent event) {
        int line = FontFactory.getDefaultFont().getHeight();
        switch (event.action) {
            case 1:
                // The text moves down by one line but never below the icon's top; the other
                // direction has no limit here.
                bodyText.setOffsetY(Math.min(icon.offsetY, bodyText.offsetY + line));
                invalidate();
                // -2 means the key was used without a command; -1 lets the caller try its own
                // handling.
                return -2;
            case 2:
                bodyText.setOffsetY(bodyText.offsetY - line);
                invalidate();
                return -2;
            default:
                return -1;
        }
    }

    public final void layout() {
        final int padding = 10;
        final int labelPadding = 5;
        // Same width as in the constructor: panel width less both paddings, the icon and the 5
        // pixel gap.
        bodyText.setWidth(width - padding*2 - icon.width - labelPadding);
    }
}
