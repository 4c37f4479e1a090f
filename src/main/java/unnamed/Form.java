package unnamed;

/**
 * Scrolling list that stacks its rows top to bottom, with a gap between rows, and keeps the
 * selected row as its selected child.
 */
public final class Form extends ScrollWidget {

    private int spacing;

    public Form(int x, int y, int width, int height, boolean enableEdge) {
        super(x, y, width, height, enableEdge);
    }

    /**
     * Sets the gap in pixels left between stacked rows.
     */
    public final void setSpacing(int spacing) {
        this.spacing = spacing;
        // A new gap moves the rows already added straight away.
        stackRows();
    }

    /**
     * Places the new row below the last one before adding it.
     */
    public final boolean addContent(Widget widget) {
        int y = 0;
        if (getChildCount() > 0) {
            // The first row sits at 0 and each later row starts spacing pixels below the previous
            // row's bottom.
            y = getLastChild().getBottom() + spacing;
        }
        // Only the position is set; the row keeps its own size.
        widget.setBounds(0, y, widget.width, widget.height);
        return super.addContent(widget);
    }

    /**
     * A row that changed size moves the rows below it before the content bounds are updated.
     */
    public final void onChildAdded(Widget widget) {
        stackRows();
        super.onChildAdded(widget);
    }

    private void stackRows() {
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Widget child = getChild(i);
            // Invalidates only when a row actually moves, so re-stacking unchanged rows repaints
            // nothing.
            if (child.offsetY != y) {
                child.offsetY = y;
                invalidate();
            }
            y = child.getBottom() + spacing;
        }
    }
}
