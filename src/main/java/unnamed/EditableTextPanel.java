/*
 * A panel that draws one of two icons, chosen by whether it owns the focus, above an input text
 * field and a second field at x 18. An optional secondary text field sits below them. The
 * secondaryVisible flag attaches or detaches that field and sets the height to 48 or 32. The panel
 * reports itself focusable, so the container's focus and hit-test overrides use Widget behaviour
 * for it.
 */
package unnamed;

public final class EditableTextPanel extends ContainerWidget {
    private static Diagnostics normalIcon = Diagnostics.loadImage(26);
    private static Diagnostics activeIcon = Diagnostics.loadImage(27);
	private WrappedText inputField;
    private WrappedText secondaryField;
	private WrappedText toggleField;
	private int iconOffsetX;
    public boolean secondaryVisible;

    public final boolean isFocusable() {
        return true;
    }
    
	public EditableTextPanel(boolean secondaryVisible) {
        this(0, 0, normalIcon.getWidth(), secondaryVisible);
	}
	
    public final void setSecondaryVisible(final boolean secondaryVisible) {
        this.secondaryVisible = secondaryVisible;
        this.updateSecondaryField();
    }

	public final void setSecondaryText(final String text) {
        Diagnostics.checkNotNull(this.secondaryField);
		this.secondaryField.setText(text);
		this.secondaryField.align = 1;
	}
	
	public final void setPrimaryText(final String text) {
		this.inputField.setText(text);
		this.inputField.align = 1;
	}

    public final void onResize(final int oldX, final int oldY, final int oldWidth, final int oldHeight) {
        // Keeps the icon horizontally centred; a width of 60 and a 40-pixel icon give an offset of
        // 10.
        this.iconOffsetX = (this.width - normalIcon.getWidth()) / 2;
        this.inputField.setWidth(this.width);
        if (this.secondaryField != null) {
            this.secondaryField.setWidth(this.width);
        }
    }
	public final void paint(final ScreenPainter screenPainter, final int x, final int y) {
        if (!this.isFocusOwner()) {
            screenPainter.drawImage(normalIcon, x + this.iconOffsetX, y + 2);
        } else {
            screenPainter.drawImage(activeIcon, x + this.iconOffsetX, y + 2);
        }
		super.paint(screenPainter, x, y);
	}

    private void updateSecondaryField() {
        if (this.secondaryVisible) {
            if (this.secondaryField == null) {
                // Built once, 32 pixels down, and reused afterwards; later toggles only attach or
                // detach it.
                this.secondaryField = new WrappedText(0, 32, this.width, FontFactory.getTextFont(), "");
                this.secondaryField.align = 1;
            }
            this.addChild(this.secondaryField);
            this.setHeight(48);
        } else {
            if (this.secondaryField != null) {
                this.removeChild(this.secondaryField);
            }
            this.setHeight(32);
        }
    }

    private EditableTextPanel(final int x, final int y, final int width, boolean secondaryVisible) {
        super(x, y, width, 32);

        this.secondaryVisible = secondaryVisible;
        normalIcon = Diagnostics.loadImage(26);
        activeIcon = Diagnostics.loadImage(27);
        iconOffsetX = (width - normalIcon.getWidth()) / 2;

        final FontFactory fontFactory = (FontFactory) FontFactory.getDefaultFont();
        // The text row comes from the icon height and the font's ascent and descent, plus the same
        // 2-pixel shift used when drawing the icon.
        final int textY = (normalIcon.getHeight() - fontFactory.ascent + fontFactory.descent) / 2 + 2;
        addChild(this.inputField = new WrappedText(0, textY, width, fontFactory, ""));
        addChild(this.toggleField = new WrappedText(18, textY, 30, fontFactory, ""));

        // Runs after both fields are added, so the secondary field comes after them and the height
        // follows the initial flag.
        updateSecondaryField();
    }
}
