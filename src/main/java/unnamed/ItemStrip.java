/*
 * Keeps a vertical list of widgets inside a ScrollWidget, storing each item's value and top
 * padding in two LongLists at the same index as its child. Items are centered across the width
 * left beside the scrollbar and stacked top to bottom; an overflowing addition or a resize turns
 * on the scrollbar when needed and repositions every item through relayoutItems. The selection is
 * the content's selected child while the strip owns focus, and otherwise the index that
 * setActive(false) saved. onKey wraps actions 1 and 2 across the ends when wrapAround is set and
 * returns the selected value for action 7.
 */
package unnamed;

// Vertical list of items with optional wrap-around selection

public final class ItemStrip extends ContainerWidget {

    private ScrollWidget content; // scrollable pane holding the items
    /**
     * Parallel to the content's children, so index i holds the value or padding of child i; clear
     * empties both together with the children.
     */
    private LongList itemValues;
    private LongList itemPaddings;
    private boolean wrapAround; // wrap selection around at both ends
    /**
     * Starts at 0, so an unfocused strip that was never deactivated reports index 0.
     */
    private int savedIndex; // selection saved when the strip was deactivated

    // Add an item with its value and no padding
    public final void addItem(Widget widget, int value) {
        addItemAt(widget, value, 0);
    }

    private void setScrollEnabled(boolean flag) {
        content.setScrollbarVisible(flag);
    }

    /**
     * A negative saved index makes this return false without touching the content.
     */
    public final boolean selectSavedItem() {
        return selectAt(savedIndex);
    }

    // Number of items in the list
    public final int getItemCount() {
        return content.getChildCount();
    }

    // Width available for an item
    public final int getItemWidth() {
        return content.width - 5;
    }

    /**
     * Also turns the scrollbar off, since an empty list cannot overflow.
     */
    public final void clear() {
        content.clearContent();
        content.syncScrollFromView();
        itemValues.clear();
        itemPaddings.clear();
        setScrollEnabled(false);
    }

    /**
     * enableEdge is passed to the ScrollWidget; the content has zero size until the first
     * onResize.
     */
    public ItemStrip(boolean enableEdge, boolean wrap) {
        itemValues = new LongList();
        itemPaddings = new LongList();
        wrapAround = wrap;
        content = new ScrollWidget(0, 0, 0, 0, enableEdge);
        addChild(content);
        setScrollEnabled(false);
    }

    public final boolean selectAt(int pos) {
        if (pos > -1) {
            return selectItem(pos, true);
        } else {
            return false;
        }
    }

    /**
     * Only deactivation has an effect: the current index is stored for later getSelectedIndex and
     * selectSavedItem calls.
     */
    public final void setActive(boolean flag) {
        if (!flag) {
            savedIndex = getSelectedIndex();
        }
    }

    // Value stored for the selected item, or -1 if nothing is selected
    public final int getSelectedValue() {
        int pos = getSelectedIndex();
        if (pos > -1) {
            // The stored long value is narrowed to int.
            return (int) itemValues.getAt(pos);
        } else {
            return -1;
        }
    }

    // Key handling
    @Override
    public final int onKey(KeyEvent keyevent) {
        // Returns -2 after wrapping and -1 for actions it does not handle; with 5 items and item 4
        // selected, action 2 selects item 0 and returns -2.
        switch (keyevent.action) {
            case 1:
                if (wrapAround && getSelectedIndex() == 0) {
                    selectItem(content.getChildCount() - 1, false);
                    return -2;
                }
                break;

            case 2:
                if (wrapAround && getSelectedIndex() == content.getChildCount() - 1) {
                    selectItem(0, false);
                    return -2;
                }
                break;

            case 7:
                return getSelectedValue();

            default:
                break;
        }
        return -1;
    }

    /**
     * While unfocused this returns savedIndex, not the content's own selection.
     */
    public final int getSelectedIndex() {
        if (isFocusOwner()) {
            Widget widget = content.getSelectedChild();
            return content.indexOfChild(widget);
        } else {
            return savedIndex;
        }
    }

    // Add a new item below the last one, with its value and top padding
    public final void addItemAt(Widget item, int value, int padding) {
        int availSpace = getAvailableSpace();
        // Centers the item: with content width 240 and scrollbarSize 10 the space is 230, so a
        // 200-wide item gets x 15.
        int x = (availSpace - item.width) / 2;
        int y = padding;
        if (content.getChildCount() > 0) {
            y += content.getChild(content.getChildCount() - 1).getBottom();
        }

        item.setBounds(x, y, item.width, item.height);

        content.addContent(item);
        itemValues.add(value);
        itemPaddings.add(padding);

        // Turning the scrollbar on shrinks the available width, so every item is centered again.
        if (item.getBottom() > content.height) {
            setScrollEnabled(true);
            relayoutItems();
        }
    }

    @Override
    public final void onResize(int oldX, int oldY, int oldWidth, int oldHeight) {
        // Work is done only when the size changed; the sum of all paddings and heights decides
        // whether the scrollbar is needed.
        if (width != oldWidth || height != oldHeight) {
            int totalHeight = 0;
            content.setBounds(0, 0, width, height);

            for (int index = 0; index < content.getChildCount(); index++) {
                totalHeight = (int) (totalHeight + itemPaddings.getAt(index)) + content.getChild(index).height;
            }

            boolean needsScrollbar = false;
            if (totalHeight > content.height) {
                needsScrollbar = true;
            }
            setScrollEnabled(needsScrollbar);
            relayoutItems();

            Widget widget = content.getSelectedChild();
            // After the reflow the selected child is scrolled back into view; the content itself
            // counts as no selection.
            if (widget != null && widget != content) {
                content.scrollToChild(widget);
                content.syncScrollFromView();
            }
        }
    }

    // Recalculate positions of all items in the strip
    private void relayoutItems() {
        int availSpace = getAvailableSpace();
        int ypos = 0;
        for (int idx = 0; idx < content.getChildCount(); idx++) {
            Widget item = content.getChild(idx);
            int padding = (int) itemPaddings.getAt(idx);
            int targetX = (availSpace - item.width) / 2;
            int targetY = ypos + padding;
            item.setBounds(targetX, targetY, item.width, item.height);
            ypos = targetY + item.height;
        }
    }

    /**
     * Depends on scrollbarSize, so callers set the scrollbar state before using it.
     */
    private int getAvailableSpace() {
        return content.width - content.scrollbarSize;
    }

    // Focus-select an item at a given index
    private boolean selectItem(int pos, boolean flag) {
        Widget item = content.getChild(pos);
        if (item.activate()) {
            content.scrollToChild(item);
            if (flag) {
                content.syncScrollFromView();
            }
            return true;
        } else {
            return false;
        }
    }
}
