package unnamed;

/**
 * Panel showing an icon with a wrapped text beside it, below the header.
 */
public final class TextInputScreen extends FramedPanel {

    public ImageItem icon;
    public WrappedText textInput;

    public TextInputScreen(MenuScreen2 menu, VersionInfo commandParent, String title) {
        super(menu, commandParent, title);

        final int padding = 10;
        int x = padding;
        int y = VideoLibraryScreen.getHeaderHeight() + 7;

        Diagnostics image = Diagnostics.getImage(24);

        icon = new ImageItem(x, y, image);
        addWidget(icon);
        int labelPadding = 5;
        x += icon.width + labelPadding;
        // The text fills the width from after the icon to 10 pixels from the right edge.
        textInput = new WrappedText(x, y, width - padding - x, FontFactory.getDefaultFont(), "");
        addWidget(textInput);
    }

    public final void setText(String text) {
        textInput.setText(text);
    }

    public final void layoutInput() {
        final int padding = 10;
        final int labelPadding = 5;
        // Same width as in the constructor: panel width less both paddings, the icon and the 5
        // pixel gap.
        textInput.setWidth(width - padding*2 - icon.width - labelPadding);
    }
}
