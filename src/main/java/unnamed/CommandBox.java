package unnamed;

import java.util.Vector;

/**
 * List box of strings with one selected item.
 */
public final class CommandBox extends Widget {
    /**
     * Items and their stored values are kept in parallel, at the same index.
     */
    private Vector items;
    /**
     * Values are stored as longs and narrowed to int when read back.
     */
    private LongList itemValues;
    private String title;
    private final int padding;
    private int anchor;
    private int anchorX;
    private int anchorY;
    public WidgetFont normalFont;
    public WidgetFont selectedFont;
    /**
     * Colors are packed ARGB or RGB ints.
     */
    private int normalBackground = -3618616;
    private int selectedBackground = -4860423;
    public int backgroundColor = 16777215;
    public int textColor = -11842741;
    public int highlightColor = -16777216;
    public int selectedTextColor = -1;
    private int selectedIndex;
    private CommandMenu commandParent;
    private boolean useHighlight = true;

    public CommandBox(CommandMenu commandParent, String title, WidgetFont font, WidgetFont font2) {
        this(commandParent, title, font, font2, 0, 0, 0);
    }

    private CommandBox(CommandMenu commandParent, String title, WidgetFont font, WidgetFont font2, int anchor, int anchorX,
                    int anchorY) {
        // The list starts with padding as height; each item adds its font height plus padding.
        this(font, title, font2, anchor, anchorX, anchorY, 4);

        this.commandParent = commandParent;
    }

    /**
     * CommandBox (advanced version).
     * 
     * @param font Not used
     * @param title Title
     * @param secondFont Font of the items
     * @param anchor Anchor flags
     * @param anchorX Horizontal anchor position
     * @param anchorY Vertical anchor position
     * @param padding Padding
     */
    public CommandBox(WidgetFont font, String title, WidgetFont secondFont, int anchor, int anchorX, int anchorY, int padding) {
        // Anchor must fit 6 bits with at most one horizontal flag in bits 0-2 and one vertical
        // flag in bits 3-5.
        checkAnchor(anchor);
        this.items = new Vector();
        this.itemValues = new LongList();
        this.title = title;
        this.normalFont = secondFont;
        this.selectedFont = secondFont;
        this.anchorY = anchorY;
        this.anchorX = anchorX;
        this.anchor = anchor;
        this.padding = padding;
        // An empty list is as high as its padding; each item adds a row.
        super.setHeight(padding);

        alignX();
        alignY();
    }

    /**
     * 
     * @param anchor Anchor flags
     * @param anchorX Horizontal anchor position
     * @param anchorY Vertical anchor position
     */
    public final void setBounds(int anchor, int anchorX, int anchorY) {
        checkAnchor(anchor);
        this.anchor = anchor;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        alignX();
        alignY();
    }

    /**
     * 
     * @param anchor Anchor flags: bits 0-2 horizontal, bits 3-5 vertical
     */
    private static void checkAnchor(int anchor) {
        // Anchor bits outside the lowest six are rejected.
        Diagnostics.assertEquals(0L, (anchor & ~0x3f));
        Diagnostics.assertTrue("Conflicted anchor flag",
                LineBreaker.bitCount(anchor & (1 | 2 | 4)) <= 1);
        Diagnostics.assertTrue("Conflicted anchor flag",
                LineBreaker.bitCount(anchor & (8 | 0x10 | 0x20)) <= 1);
    }

    /**
     * Align x
     */
    private void alignX() {
        // Flag 4 puts the right edge at anchorX, flag 2 centres on it, no flag puts the left edge
        // there.
        if ((anchor & 4) != 0) {
            // With flag 2, anchorX 120 and width 60, the offset is 90; with flag 4 it is 60.
            super.setOffsetX(anchorX - super.width);
        } else if ((anchor & 2) == 0) {
            super.setOffsetX(anchorX);
        } else {
            super.setOffsetX(anchorX - (super.width >> 1));
        }
    }

    /**
     * Align y
     */
    private void alignY() {
        // Flag 0x20 puts the bottom at anchorY, 0x10 centres on it, no flag puts the top there.
        if ((anchor & 0x20) == 0) {
            if ((anchor & 0x10) != 0) {
                // With flag 0x10, anchorY 100 and height 64, the offset is 68.
                super.setOffsetY(anchorY - (super.height >> 1));
            } else {
                super.setOffsetY(anchorY);
            }
        } else {
            super.setOffsetY(anchorY - super.height);
        }
    }

    /**
     * Up and down keys wrap round at the ends; 7 confirms and returns the selected item's stored
     * value; 8 cancels. Handled keys return -2, others -1.
     */
    public final int onKey(KeyEvent event) {
        switch (event.action) {
            case 1:
            case 9: {
                int oldSelectedIndex = selectedIndex;
                boolean redraw = true;
                while (true) {

                    // Because redraw is always true, each loop moves exactly one step.
                    setSelectedIndex(selectedIndex <= 0 ? getItemCount() - 1 : selectedIndex - 1);
                    if (redraw) {
                        break;
                    }
                    if (selectedIndex == oldSelectedIndex) {
                        break;
                    }
                }
            }
            break;

            case 2:
            case 10: {
                int oldSelectedIndex = selectedIndex;
                boolean redraw = true;
                while (true) {
                    setSelectedIndex(selectedIndex < getItemCount() - 1 ? selectedIndex + 1 : 0);
                    if (redraw) {
                        break;
                    }
                    if (selectedIndex == oldSelectedIndex) {
                        break;
                    }
                }
            }
            break;

            case 7:
                // The parent's state is reset before the value is returned, on confirm and cancel
                // alike.
                resetFocus();
                // A stored value of -1 or -2 reads the same as the unhandled and handled results.
                return getItemValue(selectedIndex);

            case 8:
                resetFocus();
                return -2;

            default:
                if (-1 != -1) {
                    setSelectedIndex(-1);
                    return getItemValue(selectedIndex);
                }
                return -1;
        }
        return -2;
    }

    public final void resetFocus() {
        commandParent.setState(0);
    }

    /**
     * Set selected background color
     * 
     * @param newColor New selected background color
     */
    public final void setSelectedBackground(int newColor) {
        // Once a color is set, the selected row is drawn as a plain fill instead of the highlight.
        selectedBackground = newColor;
        useHighlight = false;
    }

    public final boolean isFocusable() {
        return true;
    }

    /**
     * 
     * @param selectedIndex Index of the item which's width is wanted.
     * 
     * @return The width needed to show the item at the given index.
     */
    public final int getItemWidth(int selectedIndex) {
        String label = getItem(selectedIndex);

        int width = 0;
        width += this.normalFont.stringWidth(label);
        // Four pixels on each side, matching the text inset in paint: a 50-pixel label needs 58.
        width += 8; // Extra padding.
        return width;
    }

    /**
     * 
     * @param selectedIndex Index of the item.
     * 
     * @return The value stored with the item at the given index.
     */
    public final int getItemValue(int selectedIndex) {
        return (int) this.itemValues.getAt(selectedIndex);
    }

    /**
     * Gets the string at the given index.
     * 
     * @param index The index of the string to select from the list box.
     * @return The string at the given index.
     */
    public final String getItem(int index) {
        return (String) items.elementAt(index);
    }

    /**
     * Gets the index of the given string in the list box.
     * 
     * @param item The string to find in the list box
     * @return The index of the given string, or -1 if it is not found.
     */
    public final int indexOfItem(String item) {
        // Matches by equals, so any equal string finds the item.
        return items.indexOf(item);
    }

    /**
     * getItemCount.
     * 
     * @return Count of items.
     */
    public final int getItemCount() {
        return items.size();
    }

    /**
     * 
     * @param text The item text
     * @param value The value stored with the item
     */
    public final void addItem(String text, int value) {
        insertItem(text, value, items.size());
    }

    /**
     * setSelectedIndex.
     * 
     * @param index Selected index
     */
    public final void setSelectedIndex(int index) {
        // Index must be inside the list; only a real change invalidates.
        Diagnostics.assertTrue(index >= 0);
        Diagnostics.assertTrue(index < getItemCount());
        if (selectedIndex != index) {
            selectedIndex = index;
            invalidate();
        }
    }

    public final void paint(ScreenPainter g, int x, int y) {
        WidgetFont oldTarget = g.getTarget();
        int oldColor = g.getColor();
        g.setColor(backgroundColor);
        g.fillRect(x, y, super.width, super.height);
        // Text is inset 4 pixels; the border is drawn back at the original x.
        x += 4;
        // Draw border
        g.setColor(textColor);
        g.drawRect(x - 4, y, super.width - 1, super.height - 1);
        y += super.height;
        // Items are drawn from the bottom up, so item 0 ends up at the top.
        for (int i = getItemCount(); i-- != 0;) {
            String text = getItem(i);
            WidgetFont font;
            if (i == selectedIndex) {
                font = selectedFont;
            } else {
                font = normalFont;
            }
            // Each row steps up by its own font's height; setFont keeps the heights equal so rows
            // line up with the fill.
            y -= (font.getHeight() + padding);
            boolean mark = false;
            int forecolor;
            if (i == selectedIndex) {
                // Fill background
                if (!useHighlight) {
                    g.setColor(selectedBackground);
                    // The row is inset by one pixel inside the border and centred on the padding.
                    g.fillRect(x - 4 + 1, y - (padding >> 1) + 1, super.width - 2, normalFont.getHeight() +
                            padding - 2);
                } else {
                    LineBreaker.drawHighlight(g, x - 4 + 1, y - (padding >> 1), super.width - 2, normalFont.getHeight() + padding);
                }
                forecolor = selectedTextColor;
            } else if (mark) {
                forecolor = normalBackground;
            } else {
                // Select text color
                forecolor = highlightColor;
            }
            g.setColor(forecolor);
            g.setTarget(font);
            g.drawText(text, x, y);

        }

        g.setColor(oldColor);
        g.setTarget(oldTarget);
    }

    /**
     * Inserts a string into the command box at the given index.
     * 
     * @param item The string to be inserted into the item at the given index
     * @param value The value stored with the string to be inserted
     * @param index The index where the string is to be inserted
     */
    public final void insertItem(String item, int value, int index) {
        // Duplicate strings are ignored, so each text appears once.
        if (items.indexOf(item) < 0) {
            items.insertElementAt(item, index);
            itemValues.insertAt(value, index);

            // Keeps the same item selected when one is inserted at or above it.
            if (index <= selectedIndex && getItemCount() > 1) {
                selectedIndex++;
            }

            // Padding 4 and a 16-pixel font give 4 + 3 * 20 = 64 for three items.
            super.setHeight(normalFont.getHeight() + padding + super.height);
            // Realigned because a bottom- or centre-anchored box moves as its height changes.
            alignY();

            int itemWidth = getItemWidth(index);
            // Width only grows here; removeItem recomputes it from the remaining items.
            if (super.width < itemWidth) {
                super.setWidth(itemWidth);
                alignX();
            }
        }
    }

    /**
     * Removes the given string from the list box.
     * 
     * @param item The string to remove from the list box.
     */
    public final void removeItem(String item) {
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        items.removeElementAt(index);
        itemValues.removeAt(index);

        // Selection moves up one when an item at or above it is removed, never below 0.
        if (index <= selectedIndex) {
            // Removing the selected item selects the one above it; removing item 0 keeps index 0.
            selectedIndex = Math.max(0, selectedIndex - 1);
        }

        int width = 0;
        int i = 0;

        // Shrinks by one row, the reverse of insertItem.
        super.setHeight(-(normalFont.getHeight() + padding) + super.height);
        alignY();

        // Width is recomputed from the remaining items, so it can shrink, down to 0 for an empty
        // list.
        for (; i < getItemCount(); ++i) {
            width = Math.max(width, getItemWidth(i));
        }

        if (super.width != width) {
            super.setWidth(width);
            alignX();
        }
    }

    /**
     * 
     * @param font Font
     */
    public final void setFont(WidgetFont font) {
        // The selected font must match the normal font in height, since row heights use the normal
        // font.
        Diagnostics.checkNotNull(font);
        // Must be set after normalFont, whose height it is checked against.
        Diagnostics.assertEquals(normalFont.getHeight(), font.getHeight());
        selectedFont = font;
    }
}
