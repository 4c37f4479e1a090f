/*
 * Base of a widget tree in which each widget has an offset inside its parent, a size, a visibility
 * flag and a parent link. Repaint requests climb through invalidateRect, which at each level adds
 * the widget's offset and the parent's getOffsetX/Y. At the root they merge into one dirty
 * rectangle that takeDirtyRect hands out and clears. Focus means being the parent's selected
 * child, and a widget with no parent counts as focused. Subclasses supply paint and may override
 * the focus and key hooks, which by default refuse focus and return -1.
 */
package unnamed;

public abstract class Widget
{
    /**
     * Only the root collects requests here; a widget with a parent forwards them instead.
     */
    private Rect dirtyRect;
    public int offsetX;
    public int offsetY;

    public int width;
    public int height;
    public boolean visible;
    public ContainerWidget parent;

    public abstract void paint(ScreenPainter painter, int x, int y);

    /**
     * A focusable widget reports 1000, and any other widget 0.
     */
    public int getFocusWeight()
    {
        if (!isFocusable()) {
            return 0;
        }

        return 1000;
    }

    public final boolean activate()
    {
        if (isFocusable()) {
            notifyParent();
            return true;
        }

        return false;
    }

    /**
     * Refuses when the widget already has focus or cannot take it. Otherwise it fills bounds with
     * the local area (0, 0, width, height) and, when activateNow is set, selects this widget in
     * its parent. It returns true in both accepting cases, so the result does not show whether
     * activation happened.
     */
    public boolean tryActivateFill(int direction, Rect bounds, boolean activateNow)
    {
        if ((isFocusOwner()) || (!isFocusable())) {
            return false;
        }

        if (bounds != null) {
            bounds.x = 0;
            bounds.y = 0;
            bounds.width = this.width;
            bounds.height = this.height;
        }

        if (activateNow) {
            activate();

            return true;
        }

        return true;
    }

    public boolean hitTest(int x, int y, int w, int h)
    {
        // Tests whether the area (x, y, w, h) overlaps 0..width by 0..height. A left or top edge
        // that merely touches counts: x = -5 with w = 5 still overlaps at 0. On a hit the result
        // is activate's.
        if ((0 <= x + w) && (x < this.width) && (0 <= y + h) && (y < this.height))
        {
            return activate();
        }

        return false;
    }

    public final void renderIfVisible(ScreenPainter painter, int x, int y)
    {
        // The offset is added before the clip test, so paint receives absolute coordinates.
        int i = x + this.offsetX;
        int j = y + this.offsetY;

        if (this.visible) {
            // Strict comparisons mean a widget whose edge only touches the clip is not painted.
            boolean intersectsClip = (painter.getClipY() < j + this.height) && (j < painter.getClipY() + painter.getClipHeight()) && (painter.getClipX() < i + this.width) && (i < painter.getClipX() + painter.getClipWidth());

            if (intersectsClip)
                paint(painter, i, j);
        }
    }

    public final void invalidateRect(int x, int y, int w, int h)
    {
        // Converts to the parent's frame by adding this widget's offset and the parent's
        // getOffsetX/Y. For example, area (0,0,10,10) in a widget at (5,20), inside a parent
        // reporting (0,-8), reaches the parent as (5,12,10,10).
        if (this.parent != null) {
            x += this.offsetX;
            y += this.offsetY;

            int i = x + this.parent.getOffsetX();
            int j = y + this.parent.getOffsetY();

            this.parent.invalidateRect(i, j, w, h);
            return;
        }

        // The root keeps one rectangle covering every request since the last takeDirtyRect.
        if (this.dirtyRect != null)
            this.dirtyRect.expandTo(x, y, w, h);
        else
            this.dirtyRect = new Rect(x, y, w, h);
    }

    public boolean isRegionVisible(int x, int y, int w, int h)
    {
        if (this.parent != null) {
            x += this.offsetX;
            y += this.offsetY;

            int i = x + this.parent.getOffsetX();
            int j = y + this.parent.getOffsetY();

            // The parent chain decides visibility; a widget without a parent answers true.
            return this.parent.isRegionVisible(i, j, w, h);
        }

        return true;
    }

    public final void changeBounds(int oldX, int oldY, int oldWidth, int oldHeight)
    {
        // Subtracting the current offset cancels the offset invalidateRect adds, so this repaints
        // where the widget was. The new area is repainted next, then onResize runs and the parent
        // is told through onChildAdded.
        invalidateRect(oldX - this.offsetX, oldY - this.offsetY, oldWidth, oldHeight);

        invalidateRect(0, 0, this.width, this.height);
        onResize(oldX, oldY, oldWidth, oldHeight);

        if (this.parent != null)
            this.parent.onChildAdded(this);
    }

    public void notifyParent()
    {
        if (this.parent != null)
            this.parent.setSelectedChild(this);
    }

    public final boolean isFocusOwner()
    {
        // A widget without a parent counts as the focus owner.
        if ((this.parent == null) || (this == this.parent.getSelectedChild()))
        {
            return true;
        }

        return false;
    }

    public final int getTopOffset(Widget base)
    {
        if (base != this) {
            // base must be this widget or one of its ancestors; otherwise the walk reaches a null
            // parent, which is what checkNotNull receives.
            Diagnostics.checkNotNull("invalid base widget", this.parent);

            // At each level up to base, adds this widget's offset and the parent's offset; base
            // itself contributes 0.
            return this.parent.getTopOffset(base) + this.offsetY + this.parent.getOffsetY();
        }

        return 0;
    }

    public final int getLeftOffset(Widget base)
    {
        if (base != this) {
            Diagnostics.checkNotNull("invalid base widget", this.parent);

            return this.parent.getLeftOffset(base) + this.offsetX + this.parent.getOffsetX();
        }

        return 0;
    }

    public final void setVisible(boolean visible)
    {
        if (this.visible != visible) {
            this.visible = visible;
            invalidate();
        }
    }

    /**
     * Each single-value setter does nothing when the value is unchanged. Otherwise it stores the
     * new value and passes the old one to changeBounds.
     */
    public final void setOffsetY(int offsetY)
    {
        if (this.offsetY != offsetY) {
            int i = this.offsetY;
            this.offsetY = offsetY;

            changeBounds(this.offsetX, i, this.width, this.height);
        }
    }

    public final void setOffsetX(int offsetX)
    {
        if (this.offsetX != offsetX) {
            int i = this.offsetX;
            this.offsetX = offsetX;

            changeBounds(i, this.offsetY, this.width, this.height);
        }
    }

    public final void setWidth(int width)
    {
        if (this.width != width) {
            int i = this.width;
            this.width = width;

            changeBounds(this.offsetX, this.offsetY, i, this.height);
        }
    }

    public final void setHeight(int height)
    {
        if (this.height != height) {
            int i = this.height;
            this.height = height;

            changeBounds(this.offsetX, this.offsetY, this.width, i);
        }
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        // Compares all four values, so a call that changes nothing triggers no repaint and no
        // onResize.
        if ((this.offsetX != x) || (this.offsetY != y) || (this.width != width) || (this.height != height))
        {
            int oldX = this.offsetX;
            int oldY = this.offsetY;
            int oldWidth = this.width;
            int oldHeight = this.height;

            this.offsetX = x;
            this.offsetY = y;
            this.width = width;
            this.height = height;

            changeBounds(oldX, oldY, oldWidth, oldHeight);
        }
    }

    public Widget(int x, int y, int width, int height)
    {
        this.visible = true;
        this.offsetX = x;
        this.offsetY = y;
        this.width = width;
        this.height = height;
    }

    public Widget()
    {
        this.visible = true;
    }

    public final int getRight()
    {
        return this.offsetX + this.width;
    }

    public final int getBottom()
    {
        return this.offsetY + this.height;
    }

    public final boolean isShowing()
    {
        // Showing requires both focus ownership and a visible area along the parent chain.
        return ((isFocusOwner()) && (isRegionVisible(0, 0, this.width, this.height))) || (0 != 0);
    }

    public final void invalidate()
    {
        invalidateRect(0, 0, this.width, this.height);
    }

    public void refresh()
    {
        // setActive(false) requires this widget to be the focus owner, so refresh does too.
        setActive(false);
    }

    public int onKeyDown(KeyEvent keyEvent)
    {
        // Returns whatever onKey returns, which is -1 by default.
        int i = onKey(keyEvent);

        if (i == -1) {
            if (-1 != -1)
            {
                return -1;
            }
            return -1;
        }

        return i;
    }

    /**
     * Returns -1 in this base class.
     */
    public int onKeyUp(KeyEvent keyEvent)
    {
        if (-1 == -1 && -1 == -1)
        {
            return -1;
        }

        return -1;
    }

    public Widget getFocusTarget()
    {
        if (!isFocusOwner()) {
            return null;
        }

        return this;
    }

    public final Widget getRoot()
    {
        if (this.parent != null) {
            return this.parent.getRoot();
        }

        return this;
    }

    public void fillBounds(Rect bounds)
    {
        // Works like the bounds fill in tryActivateFill but demands focus, checked through
        // Diagnostics.check.
        Diagnostics.check(isFocusOwner());

        bounds.x = 0;
        bounds.y = 0;
        bounds.width = this.width;
        bounds.height = this.height;
    }

    public void setActive(boolean active)
    {
        // The check expects focus ownership to differ from the requested active value.
        Diagnostics.check(isFocusOwner() != active);
        invalidate();
    }

    public void onTimer(int elapsed)
    {
    }

    public void onResize(int x, int y, int width, int height)
    {
    }

    public int onKey(KeyEvent keyEvent)
    {
        return -1;
    }

    public int onKeyRepeat(KeyEvent keyEvent)
    {
        return -1;
    }

    public int onKeyHold(KeyEvent keyEvent)
    {
        return -1;
    }

    public static int noFocusIndex()
    {
        return -1;
    }

    public boolean isFocusable()
    {
        return false;
    }

    public final boolean tryActivate(int direction, Rect bounds)
    {
        return tryActivateFill(direction, bounds, false);
    }

    public final boolean activateKey(int direction)
    {
        return tryActivateFill(direction, null, true);
    }

    /**
     * Hands the merged rectangle to the caller and clears it, so the next request starts a fresh
     * one. A null result means nothing was invalidated.
     */
    public final Rect takeDirtyRect()
    {
        Rect rect = this.dirtyRect;
        this.dirtyRect = null;
        return rect;
    }

    static {
        Diagnostics.check(true);
    }
}
