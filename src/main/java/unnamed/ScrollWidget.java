/*
 * Hosts child widgets in a scrollable viewport kept by the scroller field, whose content rect is
 * the union of the children and the origin. Adding or clearing children recomputes the content
 * bounds, and those recompute the view size; resizing or toggling the scrollbar recomputes the
 * view size alone. The visible offset comes from scrollX and scrollY, which onTimer eases toward
 * the viewport origin, so drawn content lags behind a scroll. Repeated keys either walk activation
 * toward a direction and scroll it into view, or take one scroller step.
 */
package unnamed;

public class ScrollWidget extends ContainerWidget {
    private final Rect pointerRect;
    private final Rect hitRect;
    private final Rect tempRect;
    private final Rect dragRect;
    private final Rect contentRect;
    private final Rect viewRect;
    public final MediaPlayerWrapper scroller;
    private int backgroundColor;
    private int startColor;
    private int endColor;
    private int borderColor;
    /**
     * Inset in pixels used by layoutChildren and onKeyRepeat when growing or shrinking rects; 40
     * or 0, chosen in the constructor.
     */
    private int edgeMargin;
    // Scroll position in fixed point with 8 fractional bits.
    public int scrollX;
    public int scrollY;
    /**
     * Pixel thickness of each scrollbar strip; 0 hides the bars and keeps the view at the full
     * widget size.
     */
    public int scrollbarSize;

    /**
     * Maps an offset in 0..contentSize-viewSize onto the track range 0..viewSize-thumbSize, e.g.
     * offset 50, view 100, content 300, thumb 33 gives 50*67/200 = 16. It is only called when
     * content exceeds the view, so the divisor is positive.
     */
    private static int scaleToTrack(int offset, int viewSize, int contentSize, int thumbSize) {
        return offset * (viewSize - thumbSize) / (contentSize - viewSize);
    }

    public final int getFocusWeight() {
        return 750;
    }

    public int getUsableWidth() {
        return this.scroller.viewport.getWidth() - this.scrollbarSize;
    }

    /**
     * Drops the 8 fractional bits and negates, so scrollX 2560 (10 px) gives -10.
     */
    public final int getOffsetX() {
        return -(this.scrollX >> 8);
    }

    public final int getOffsetY() {
        return -(this.scrollY >> 8);
    }

    private void drawBar(ScreenPainter painter, int x, int y, int width, int height) {
        painter.setColor(this.backgroundColor);
        painter.fillRect(x, y, width, height);
    }

    /**
     * Reuses the pointerRect field rather than allocating, and asks the scroller whether the
     * child's content-space bounds are visible.
     */
    public final boolean hitTestPointer(Widget widget) {
        Rect r = this.pointerRect;
        computeChildRect(widget, r);
        return this.scroller.isVisible(r);
    }

    public final void scrollToChild(Widget widget) {
        Rect r = this.dragRect;
        computeChildRect(widget, r);
        this.scroller.scrollToRect(r);
    }

    public String toString() {
        return "ScrollWidget: " + (getChildCount() != 0 ? getChild(0).toString() : "EMPTY");
    }

    /**
     * 5 matches the constructor's default thickness.
     */
    public final void setScrollbarVisible(boolean visible) {
        this.scrollbarSize = visible ? 5 : 0;
        updateViewSize();
    }

    public final void onResize(int oldX, int oldY, int oldWidth, int oldHeight) {
        updateViewSize();
    }

    public void onChildAdded(Widget widget) {
        updateContentBounds();
    }

    public final void clearContent() {
        if (removeAllChildren()) {
            updateContentBounds();
        }
    }

    public boolean addContent(Widget widget) {
        if (addChild(widget)) {
            updateContentBounds();
            return true;
        }
        return false;
    }

    /**
     * Shifts the region by the viewport origin before the scroller's intersect test; the
     * container's own check must also pass.
     */
    public final boolean isRegionVisible(int x, int y, int width, int height) {
        Rect viewRect = this.scroller.viewport;
        int absX = x + viewRect.getX();
        int absY = y + viewRect.getY();
        return this.scroller.intersects(absX, absY, width, height) && super.isRegionVisible(x, y, width, height);
    }

    /**
     * Snaps the eased position to the viewport, so the next onTimer finds no difference and draws
     * no animation.
     */
    public final void syncScrollFromView() {
        Rect viewRect = this.scroller.viewport;
        this.scrollX = viewRect.getX() << 8;
        this.scrollY = viewRect.getY() << 8;
    }

    /**
     * Converts the viewport origin to the same 8-bit fixed point and lets LineBreaker.approach
     * move scrollX and scrollY toward it. It invalidates only while they still differ, and the
     * superclass timer runs on every tick.
     */
    public final void onTimer(int deltaTime) {
        int targetX = this.scroller.viewport.getX() << 8;
        int targetY = this.scroller.viewport.getY() << 8;
        if (this.scrollX != targetX || this.scrollY != targetY) {
            this.scrollX = LineBreaker.approach(this.scrollX, targetX, deltaTime);
            this.scrollY = LineBreaker.approach(this.scrollY, targetY, deltaTime);
            invalidate();
        }
        super.onTimer(deltaTime);
    }

    /**
     * Copies the viewport, shifts it by the negated eased scroll, then shrinks it by edgeMargin
     * per side (never past its centre) before handing it to the container's hitTest.
     */
    public final void layoutChildren() {
        Rect expandedRect = contentRect;
        expandedRect.copyFrom(this.scroller.viewport);
        expandedRect.x += getOffsetX();
        expandedRect.y += getOffsetY();
        Rect expanded = viewRect;
        expandRect(expandedRect, expanded, -edgeMargin);
        notifyParent();
        super.hitTest(expanded.x, expanded.y, expanded.width, expanded.height);
    }

    /**
     * Subtracting getOffsetX adds back the eased scroll, e.g. a child at left 30 with scrollX 2560
     * gives out.x 40, in the coordinates the scroller compares with its viewport.
     */
    private void computeChildRect(Widget widget, Rect out) {
        out.x = widget.getLeftOffset(this);
        out.y = widget.getTopOffset(this);
        out.width = widget.width;
        out.height = widget.height;
        out.x -= getOffsetX();
        out.y -= getOffsetY();
    }

    public int onKeyRepeat(KeyEvent event) {
        int direction;
        // Actions 1 to 4 are used as directions. Action 9 becomes 3, or 1 if the scroller is
        // already at limit 3, and 10 likewise becomes 4 or 2. Every other action returns -1
        // unhandled.
        switch (event.action) {
            case 1:
            case 2:
            case 3:
            case 4:
                direction = event.action;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                return -1;
            case 9:
                direction = this.scroller.isAtLimit(3) ? 1 : 3;
                break;
            case 10:
                direction = this.scroller.isAtLimit(4) ? 2 : 4;
                break;
        }
        Rect clipRect = hitRect;
        Rect bufferRect = tempRect;
        // Bounds are moved into content coordinates the same way computeChildRect does it.
        fillBounds(clipRect);
        clipRect.x -= getOffsetX();
        clipRect.y -= getOffsetY();
        int attempt;
        // Runs only when the rect is not already in view toward the direction, and attempt records
        // that. Each successful tryActivate is checked for being in view or visible; otherwise
        // activateKey must succeed and the loop repeats. When tryActivate fails, clipRect is
        // nulled so the code falls to a plain step.
        search: {
            if (!this.scroller.isInViewToward(clipRect, direction)) {
                attempt = 1;
                while (tryActivate(direction, clipRect)) {
                    if (this.scroller.isInViewToward(clipRect, direction) || this.scroller.isVisible(clipRect)) {
                        break search;
                    }
                    Diagnostics.assertTrue(activateKey(direction));
                }
                clipRect = null;
            } else {
                attempt = 0;
            }
        }
        // Scrolls so the rect grown by edgeMargin is reached, then tests the rect shrunk by
        // edgeMargin. If the search ran and that core is still not in view, activateKey is
        // asserted once more; -2 reports that a scroll happened.
        if (clipRect != null) {
            expandRect(clipRect, bufferRect, edgeMargin);
            this.scroller.scrollToward(direction, bufferRect);
            expandRect(clipRect, bufferRect, -edgeMargin);
            if (attempt != 0 && !this.scroller.isInViewToward(bufferRect, direction)) {
                Diagnostics.assertTrue(activateKey(direction));
            }
            return -2;
        }
        // With no target rect, one scroller step is taken unless the scroller is already at the
        // limit.
        if (!this.scroller.isAtLimit(direction)) {
            this.scroller.scrollStep(direction);
            return -2;
        }
        return -1;
    }

    public ScrollWidget(int x, int y, int width, int height, boolean enableEdge) {
        super(x, y, width, height);
        this.scrollbarSize = 5;
        // (byte)-1 is -1, and shifting it by 24 sets only the top byte: -16777216.
        this.backgroundColor = (byte) -1 << 24;
        this.startColor = -1184275;
        this.endColor = -3618616;
        this.borderColor = -3618616;
        this.pointerRect = new Rect();
        new Rect();
        new Rect();
        new Rect();
        this.hitRect = new Rect();
        this.tempRect = new Rect();
        this.dragRect = new Rect();
        new Rect();
        this.contentRect = new Rect();
        this.viewRect = new Rect();
        this.scroller = new MediaPlayerWrapper(1, 2, 3, 4);
        // The view starts at the full widget size, before any scrollbar width is taken off.
        this.scroller.setViewSize(width, height);
        this.edgeMargin = enableEdge ? 40 : 0;
    }

    /**
     * Moves each edge outward by padding (inward when negative), but clamps every edge at the
     * source centre. For example, x 0 width 100 with padding -60 gives left 60 and right 40,
     * clamped to 50 and 50, a zero-width rect. The asserts hold because min and max against the
     * centre always keep the rect ordered.
     */
    private static void expandRect(Rect src, Rect dst, int padding) {
        int centerX = src.getX() + src.getWidth() / 2;
        int centerY = src.getY() + src.getHeight() / 2;
        int left = src.getX() - padding;
        int top = src.getY() - padding;
        int right = src.getRight() + padding;
        int bottom = src.getBottom() + padding;
        int minX = Math.min(left, centerX);
        int maxX = Math.max(right, centerX);
        int minY = Math.min(top, centerY);
        int maxY = Math.max(bottom, centerY);
        Diagnostics.assertTrue(minX <= maxX);
        Diagnostics.assertTrue(minY <= maxY);
        dst.set(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Fills a gradient inset 1 px inside the border. Along the thumb's length, a thumb of 2 px or
     * less falls back to a 1 px strip at the edge; across it the inset remains, with at least 1
     * px. The border is drawn last, so it sits over the gradient.
     */
    private void drawScrollbar(ScreenPainter painter, int x, int y, int width, int height, boolean horizontal) {
        if (horizontal) {
            int gradientHeight = Math.max(1, height - 2);
            int gradientY = y + 1;
            int gradientX;
            int gradientWidth;
            if (width > 2) {
                gradientX = x + 1;
                gradientWidth = width - 2;
            } else {
                gradientWidth = 1;
                gradientX = x;
            }
            Diagnostics.assertTrue(gradientWidth > 0);
            Diagnostics.assertTrue(gradientHeight > 0);
            LineBreaker.fillHorizontalGradient(painter, this.startColor, this.endColor, gradientX, gradientY, gradientWidth, gradientHeight);
        } else {
            int gradientX = x + 1;
            int gradientWidth = Math.max(1, width - 2);
            int gradientY;
            int gradientHeight;
            if (height > 2) {
                gradientY = y + 1;
                gradientHeight = height - 2;
            } else {
                gradientHeight = 1;
                gradientY = y;
            }
            Diagnostics.assertTrue(gradientWidth > 0);
            Diagnostics.assertTrue(gradientHeight > 0);
            LineBreaker.fillVerticalGradient(painter, this.startColor, this.endColor, gradientX, gradientY, gradientWidth, gradientHeight);
        }
        painter.setColor(this.borderColor);
        painter.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Children paint under a clip of the view size at x, y, and the caller's clip is restored
     * before the bars are drawn outside that area. Each bar appears only when the content exceeds
     * the view on its axis, with thumb length view²/content, e.g. view 100 and content 300 gives
     * 33.
     */
    public final void paint(ScreenPainter painter, int x, int y) {
        Rect viewRect = this.scroller.viewport;
        Rect contentRect = this.scroller.content;
        int viewX = viewRect.getX();
        int viewY = viewRect.getY();
        int viewWidth = viewRect.getWidth();
        int viewHeight = viewRect.getHeight();
        int contentWidth = contentRect.getWidth();
        int contentHeight = contentRect.getHeight();
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipW = painter.getClipWidth();
        int clipH = painter.getClipHeight();
        painter.setClipRect(x, y, viewWidth, viewHeight);
        super.paint(painter, x, y);
        painter.setClip(clipX, clipY, clipW, clipH);
        if (this.scrollbarSize != 0) {
            if (contentHeight > viewHeight) {
                int barX = x + this.width - this.scrollbarSize;
                drawBar(painter, barX, y, this.scrollbarSize, this.height);
                int thumbHeight = viewHeight * viewHeight / contentHeight;
                drawScrollbar(painter, barX, y + scaleToTrack(viewY, viewHeight, contentHeight, thumbHeight), this.scrollbarSize, thumbHeight, false);
            }
            if (contentWidth > viewWidth) {
                int barY = y + this.height - this.scrollbarSize;
                drawBar(painter, x, barY, this.width, this.scrollbarSize);
                int thumbWidth = viewWidth * viewWidth / contentWidth;
                drawScrollbar(painter, x + scaleToTrack(viewX, viewWidth, contentWidth, thumbWidth), barY, thumbWidth, this.scrollbarSize, true);
            }
        }
    }

    private void updateViewSize() {
        Rect contentRect = this.scroller.content;
        int contentWidth = contentRect.getWidth();
        int contentHeight = contentRect.getHeight();
        // Overflow is judged against the widget's own size, and the scrollbar thickness comes off
        // the opposite axis. For example, a 200x100 widget with 150x300 content gets a 195x100
        // view.
        boolean showHScroll = contentWidth > this.width;
        boolean showVScroll = contentHeight > this.height;
        int adjWidth = (showVScroll && this.scrollbarSize != 0) ? this.width - this.scrollbarSize : this.width;
        int adjHeight = (showHScroll && this.scrollbarSize != 0) ? this.height - this.scrollbarSize : this.height;
        if (this.scroller.setViewSize(adjWidth, adjHeight)) {
            int viewWidth = this.scroller.viewport.getWidth();
            for (int i = 0; i < getChildCount(); i++) {
                Widget child = getChild(i);
                if (0 == 0) {
                    int childX = child.offsetX;
                    if (0 != 0 && child.width > getUsableWidth()) {
                        child.setWidth(getUsableWidth());
                    }
                } else {
                    child.setWidth(viewWidth - child.offsetX);
                }
            }
        }
    }

    private void updateContentBounds() {
        // Starting at 0 keeps the origin inside the content, and an empty container gives 0x0. For
        // example, children spanning (10,10)-(60,40) and (-5,0)-(20,20) give x -5, y 0, 65x40.
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Widget child = getChild(i);
            minX = Math.min(minX, child.offsetX);
            minY = Math.min(minY, child.offsetY);
            maxX = Math.max(maxX, child.getRight());
            maxY = Math.max(maxY, child.getBottom());
        }
        Rect contentRect = this.scroller.content;
        int contentWidth = maxX - minX;
        int contentHeight = maxY - minY;
        // Only a real change calls setContentBounds and updateViewSize, so re-adding an identical
        // layout triggers no view resize.
        if (contentRect.getX() != minX || contentRect.getY() != minY || contentRect.getWidth() != contentWidth || contentRect.getHeight() != contentHeight) {
            this.scroller.setContentBounds(minX, minY, contentWidth, contentHeight);
            updateViewSize();
        }
    }
}
