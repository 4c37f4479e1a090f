/*
 * A 20-pixel bar with a flat dark fill, a lighter top line and a darker bottom line. It holds a
 * single-line truncated caption and optional right-side widgets: a hidden 100-pixel counter, made
 * only by the three-argument constructor, and activity dots created on demand. setCaption works
 * out the caption width from whichever of these widgets are visible. So setBusy, setBarValue,
 * setBarStep and onResize re-apply the stored caption after changing them.
 */
package unnamed;

public final class TitleBar extends ContainerWidget {

    private WrappedText input;
    private String caption;
    private CounterLabel barIndicator;
    private ActivityIndicator activity;

    /**
     * Hides or shows only the caption text; the bar and its other widgets stay as they are.
     */
    public final void setEnabled(boolean b) {
        input.setVisible(b);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        painter.setColor(0x444444);
        painter.fillRect(x, y, width, height);
        painter.setColor(0x666666);
        painter.fillRect(x, y, width, 1);
        painter.setColor(0x222222);
        painter.fillRect(x, y + height - 1, width, 1);
        super.paint(painter, x, y);
    }

    public final void setCaption(String caption) {
        this.caption = caption;
        // Shift the bar indicator.
        int maxWidth = width - input.offsetX - 4;
        if (barIndicator != null && barIndicator.visible) {
            maxWidth -= barIndicator.width;
        }
        if (activity != null && activity.visible) {
            maxWidth -= activity.width + 4;
        }
        input.setWidth(maxWidth);
        input.setLabel(caption);
    }

    /**
     * Shows or hides the activity dots at the right end of the bar; they are created on first use.
     */
    public final void setBusy(boolean busy) {
        if (busy && activity == null) {
            activity = new ActivityIndicator(width - 4 - 102, (height - 4) / 2);
            addChild(activity);
        }
        if (activity != null) {
            activity.setVisible(busy);
        }
        if (caption != null) {
            // Re-applies the caption so it makes room for the dots, or takes the room back.
            setCaption(caption);
        }
    }

    public final void setBarValue(int value) {
        // Only the three-argument constructor creates the counter, so this method and setBarStep
        // require a bar built that way.
        Diagnostics.checkNotNull(barIndicator);
        barIndicator.setVisible(true);
        CounterLabel.setDefaultValue(barIndicator, value);
        if (caption != null) {
            setCaption(caption);
        }
    }

    public final void setBarStep(int value) {
        Diagnostics.checkNotNull(barIndicator);
        barIndicator.setVisible(true);
        CounterLabel.setInput(barIndicator, value);
        if (caption != null) {
            setCaption(caption);
        }
    }

    public final void onResize(int offsetX, int offsetY, int lastWidth, int lastHeight) {
        if (lastWidth != width || lastHeight != height) {
            if (barIndicator != null) {
                // Keeps the counter and the dots pinned near the right edge after a width change,
                // before the caption width is recomputed.
                barIndicator.setOffsetX(width - 4 - 100);
            }
            if (activity != null) {
                activity.setOffsetX(width - 4 - 102);
            }
            if (caption != null) {
                setCaption(caption);
            }
        }
    }

    public TitleBar(int offsetX, int offsetY, int width) {
        super(offsetX, offsetY, width, 20);
        WidgetFont font = FontFactory.getFont();
        final int yOffset = (height - font.getHeight()) / 2;
        input = new WrappedText(4, yOffset, this.width - 8, 1, font, "", false);
        input.setMaxLines(1);
        input.setTruncate(true);
        addChild(input);
        barIndicator = new CounterLabel(this, this.width - 4 - 100, yOffset, 100, null);
        addChild(barIndicator);
        barIndicator.setVisible(false);
    }

    public TitleBar(int offsetX, int offsetY, int width, String caption) {
        super(offsetX, offsetY, width, 20);
        // The captioned form uses the small font, sets align to 1 and creates no counter, so
        // barIndicator stays null here.
        final WidgetFont font = FontFactory.getSmallFont();
        final int yOffset = (height - font.getHeight()) / 2;
        input = new WrappedText(4, yOffset, this.width - 8, font, "", false);
        input.align = 1;
        input.setMaxLines(1);
        input.setTruncate(true);
        addChild(input);
        setCaption(caption);
    }
}
