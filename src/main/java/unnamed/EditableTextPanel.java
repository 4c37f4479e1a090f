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
        // The panel is as wide as the icon.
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

    public final void onResize(final int width, final int height, final int width2, final int height2) {
        // Centres the icon horizontally.
        this.iconOffsetX = (this.width - normalIcon.getWidth()) / 2;
        this.inputField.setWidth(this.width);
        if (this.secondaryField != null) {
            this.secondaryField.setWidth(this.width);
        }
    }
	public final void paint(final ScreenPainter screenPainter, final int n, final int n2) {
        if (!this.isFocusOwner()) {
            screenPainter.drawImage(normalIcon, n + this.iconOffsetX, n2 + 2);
        } else {
            screenPainter.drawImage(activeIcon, n + this.iconOffsetX, n2 + 2);
        }
		super.paint(screenPainter, n, n2);
	}

    private void updateSecondaryField() {
        if (this.secondaryVisible) {
            if (this.secondaryField == null) {
                // Created once on first show and reused, placed below the 32 pixel input row.
                this.secondaryField = new WrappedText(0, 32, this.width, FontFactory.getTextFont(), "");
                this.secondaryField.align = 1;
            }
            this.addChild(this.secondaryField);
            // Panel height is 48 with the secondary field, 32 without.
            this.setHeight(48);
        } else {
            if (this.secondaryField != null) {
                this.removeChild(this.secondaryField);
            }
            this.setHeight(32);
        }
    }

    private EditableTextPanel(final int n, final int n2, final int width, boolean secondaryVisible) {
        super(n, n2, width, 32);

        this.secondaryVisible = secondaryVisible;
        // Reloads the shared static icons on every construction.
        normalIcon = Diagnostics.loadImage(26);
        activeIcon = Diagnostics.loadImage(27);
        iconOffsetX = (width - normalIcon.getWidth()) / 2;

        final FontFactory fontFactory = (FontFactory) FontFactory.getDefaultFont();
        // Vertical offset centring text on the icon, plus the 2 pixel icon top margin.
        final int n3 = (normalIcon.getHeight() - fontFactory.ascent + fontFactory.descent) / 2 + 2;
        addChild(this.inputField = new WrappedText(0, n3, width, fontFactory, ""));
        addChild(this.toggleField = new WrappedText(18, n3, 30, fontFactory, ""));

        updateSecondaryField();
    }
}
