/*
 * Holds child widgets and tracks one selected child by index, forwarding timer ticks, painting,
 * hit tests, key events and focus moves to the children. addChild and removeChild keep each
 * child's parent field in step with the vector, and removal shifts selectedIndex so it still names
 * the same child. When a subclass reports itself focusable, the focus and hit-test overrides fall
 * back to the Widget behaviour instead of delegating. Child coordinates are shifted by
 * getOffsetX/getOffsetY plus the child's own offset.
 */
package unnamed;

import java.util.Vector;

/**
 * A container that holds other widgets.
 */
public abstract class ContainerWidget extends Widget {
	/**
	 * Created by the first addChild; while null, counts read as zero and indexed access throws.
	 */
	private Vector children;
    /**
     * Index of the selected child in children, or -1 for none; addChild and removeChildAt adjust
     * it when the list changes.
     */
    private int selectedIndex = -1;

    static {
        Diagnostics.check(true);
        Diagnostics.check(true);
        Diagnostics.check(true);
    }
    
    /**
     * Non-focusable containers pass focus and hit tests through to their children; a subclass
     * returning true is handled as a single focusable widget.
     */
    public boolean isFocusable() {
        return false;
    }
    
    /**
     * Return the x offset to apply to each child.
     * @return the x offset
     */
    public int getOffsetX() {
        return 0;
    }
    
    /**
     * Return the y offset to apply to each child.
     * @return the y offset
     */
    public int getOffsetY() {
        return 0;
    }
	
	/**
	 * Deselects the selected child.
	 */
    public final void notifyParent() {
        this.setSelectedChild(null);
    }
	
	public void onChildAdded(final Widget widget) {}
	
	public ContainerWidget(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
    }

    public ContainerWidget() {}
    
    /**
     * Return the container's last child.
     * @return the container's last child
     */
    public final Widget getLastChild() {
        if (this.children == null) {
            throw new IndexOutOfBoundsException("Container has no children");
        }
        // Once allocated the vector stays, so after every child is removed this reaches
        // lastElement on an empty Vector, which throws NoSuchElementException.
        return (Widget) this.children.lastElement();
    }
    
    /**
     * Return the container's child at the specified index.
     * @return the container's child at the specified index
     */
    public final Widget getChild(final int index) {
        if (this.children != null) {
            return (Widget) this.children.elementAt(index);
        }
        throw new IndexOutOfBoundsException("Container has no children");
    }

    public final boolean removeChild(final Widget widget) {
        // Checking the parent link first rejects widgets that belong to another container without
        // searching the vector.
        if (widget != null && widget.parent == this) {
            final int indexOf = this.indexOfChild(widget);
            if (indexOf != -1) {
                return this.removeChildAt(indexOf);
            }
        }
        return false;
    }

    public final boolean ownsChild(final Widget widget) {
        if (widget != null && widget.parent == this) {
            return true;
        }
        return false;
    }

    public final int indexOfChild(final Widget widget) {
        int indexOf = -1;
        if (this.children != null) {
            indexOf = this.children.indexOf(widget);
        }
        return indexOf;
    }

    public final int getChildCount() {
        int size = 0;
        if (this.children != null) {
            size = this.children.size();
        }
        return size;
    }

	public int getFocusWeight() {
		if (this.isFocusable()) {
			return super.getFocusWeight();
		}
		// Non-focusable containers report a fixed weight of 500; addChild compares focus weights
		// to decide whether a new child takes the selection.
		return 500;
	}
	
    /**
     * Return true if this container has at least one child.
     * @return true if this container has at least one child
     */
    public final boolean hasChildren() {
        if (this.getChildCount() == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Removes all children from the container.
     * @return true if there were children which were removed
     */
    public final boolean removeAllChildren() {
        if (!this.hasChildren()) {
            return false;
        }
        // Removing from the end each time means no earlier index shifts while the loop runs.
        while (this.hasChildren()) {
        	this.removeChildAt(this.getChildCount() - 1);
		}
        return true;
    }

	/**
	 * Returns the focus target of the selected child, this container if no child
	 * is selected, or null if this container does not own the focus.
	 * @return the most specific widget instance that has the focus
	 */
    public final Widget getFocusTarget() {
        // Recurses through the chain of selected children, so nested containers yield the deepest
        // selected widget.
        if (this.isFocusOwner()) {
        	final Widget selectedChild = this.getSelectedChild();
            if (selectedChild != null) {
				final Widget focusTarget = selectedChild.getFocusTarget();
                Diagnostics.checkNotNull(focusTarget);
                return focusTarget;
            }
            return this;
        }
        return null;
    }
	
    public final void fillBounds(final Rect rect) {
        // With a selected child, its bounds are translated by the child's offset and this
        // container's offset into this container's coordinates; without one, the inherited bounds
        // are used.
        if (!this.isFocusable()) {
            Diagnostics.check(this.isFocusOwner());
            final Widget selectedChild = this.getSelectedChild();
            if (selectedChild != null) {
				selectedChild.fillBounds(rect);
				rect.x += selectedChild.offsetX + this.getOffsetX();
				rect.y += selectedChild.offsetY + this.getOffsetY();
				return;
            }
        }
        super.fillBounds(rect);
    }
	
	public void onTimer(final int elapsed) {
		for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
			this.getChild(i).onTimer(elapsed);
		}
	}
	
	public void paint(final ScreenPainter screenPainter, final int x, final int y) {
		final int offsetX = this.getOffsetX();
		final int offsetY = this.getOffsetY();
		// The translation is applied only when it is non-zero and undone after the children draw,
		// so the painter's origin is unchanged on return.
		if (offsetX != 0 || offsetY != 0) {
			screenPainter.translate(offsetX, offsetY);
		}
		for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
			this.getChild(i).renderIfVisible(screenPainter, x, y);
		}
		if (offsetX != 0 || offsetY != 0) {
			screenPainter.translate(-offsetX, -offsetY);
		}
	}
	
	public final Widget getSelectedChild() {
		Widget child = null;
		if (this.selectedIndex != -1) {
			child = this.getChild(this.selectedIndex);
		}
		return child;
	}

	public final void refresh() {
		super.refresh();
		// The selected child is refreshed before the selection is cleared.
		if (this.selectedIndex != -1) {
            this.getChild(this.selectedIndex).refresh();
            this.selectedIndex = -1;
        }
    }
	
	public final boolean tryActivateFill(final int direction, final Rect bounds, final boolean activateNow) {
		if (this.isFocusable()) {
			return super.tryActivateFill(direction, bounds, activateNow);
		}
		int index;
		// With a selection, the search starts at the selected child. Without one, it starts at the
		// last child for direction 1 and at the first for any other direction.
		if ((index = this.selectedIndex) == -1) {
			final int childCount = this.getChildCount();
			if (childCount > 0) {
				if (direction == 1) {
					index = childCount - 1;
				} else {
					index = 0;
				}
			} else {
				index = -1;
			}
		}
		// Direction 1 walks toward lower indices and 2 toward higher ones; any other direction
		// tries only the starting child. Example: 3 children, no selection, direction 2 tries 0,
		// 1, then 2, and ends with false once the index reaches 3.
		while (index != -1) {
			final Widget child = this.getChild(index);
			if (!child.tryActivateFill(direction, bounds, activateNow)) {
				switch (direction) {
					case 1: {
						--index;
						break;
					}
					case 2: {
						++index;
						break;
					}
					default: {
						index = -1;
						break;
					}
				}
				if (index < 0 || index >= this.getChildCount()) {
					index = -1;
				}
			}
			else {
				// Shifts the bounds the child filled by the child's offset, into this container's
				// coordinates.
				if (bounds != null) {
					bounds.x += child.offsetX;
					bounds.y += child.offsetY;
				}
				return true;
			}
		}
		return false;
	}
	
    public final boolean hitTest(final int x, final int y, final int w, final int h) {
        if (this.isFocusable()) {
            return super.hitTest(x, y, w, h);
        }
        // Each child is tested in its own coordinates, after removing this container's offset and
        // then the child's offset; the first hit wins.
        final int localX = x - this.getOffsetX();
        final int localY = y - this.getOffsetY();
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            final Widget child = this.getChild(i);
            if (child.hitTest(localX - child.offsetX, localY - child.offsetY, w, h)) {
                return true;
            }
        }
        return false;
    }
	
	public final int onKeyDown(final KeyEvent keyEvent) {
		// The container's own onKey handler runs first. Only when it returns -1 are showing
		// children asked in order, and the first result other than -1 is returned. onKeyRepeat is
		// the last fallback.
		int result = this.onKey(keyEvent);
		if (result == -1) {
			for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
				final Widget child = this.getChild(i);
				if (child.isShowing()) {
					result = child.onKeyDown(keyEvent);
				}
				if (result != -1) {
					return result;
				}
			}
			result = this.onKeyRepeat(keyEvent);
			if (result == -1) {
				return -1;
			}
		}
		return result;
	}
	
	public final int onKeyUp(final KeyEvent keyEvent) {
        // Uses the same order as onKeyDown: onKeyHold first, then the showing children, then
        // noFocusIndex as the fallback result.
        int result = this.onKeyHold(keyEvent);
		if (result == -1) {
			for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
				final Widget child = this.getChild(i);
				if (child.isShowing()) {
					result = child.onKeyUp(keyEvent);
				}
				if (result != -1) {
					return result;
				}
			}
			result = this.noFocusIndex();
			if (result == -1) {
				return -1;
			}
		}
		return result;
	}
	
	public final boolean removeChildAt(final int index) {
		final Widget child = this.getChild(index);
		if (child != null && child.parent == this) {
			// A child other than the selected one gets setActive(true) before it is detached;
			// removing the selected child clears the selection further down.
			if (index != this.selectedIndex) {
				child.setActive(true);
			}
			child.parent = null;
			child.invalidate();
			this.children.removeElementAt(index);
			this.invalidate();
			if (index != this.selectedIndex) {
				// Removing a child before the selection moves the index down by one. Example:
				// selection 3, removing index 1, leaves selection 2 on the same widget.
				if (this.selectedIndex != -1 && index < this.selectedIndex) {
					--this.selectedIndex;
				}
			} else {
				this.selectedIndex = -1;
			}
			return true;
		}
		return false;
	}
	
    public final boolean addChild(final Widget widget) {
        // New children are appended, so the current count is the insertion index.
        final int childCount = this.getChildCount();
        if (widget != null && widget.parent != this) {
            if (widget.parent != null) {
                // removing the child clears its parent, so keep the old one
                final ContainerWidget oldParent = widget.parent;
                oldParent.removeChild(widget);
                oldParent.invalidate();
            }
            // The new child takes the selection when the root's current focus target weighs less
            // than the new widget's focus target. Otherwise the widget is refreshed and the
            // selection is kept.
            final boolean b = this.getRoot().getFocusTarget().getFocusWeight() < widget.getFocusTarget().getFocusWeight();
            if (b) {
                this.setSelectedChild(null);
                Diagnostics.assertEquals(-1L, this.selectedIndex);
            } else {
            	widget.refresh();
            }
            widget.parent = this;
            if (this.children == null) {
                this.children = new Vector();
            }
            this.children.insertElementAt(widget, childCount);
            widget.invalidate();
            if (b) {
                this.selectedIndex = childCount;
            } else if (this.selectedIndex != -1 && childCount <= this.selectedIndex) {
            	++this.selectedIndex;
            }
            return true;
        }
        return false;
    }
	
    /**
     * Sets the container's selected child.
     * @param widget the widget to set as the child, null to deselect a previous child
     */
    public final void setSelectedChild(final Widget widget) {
        boolean b;
		// Only null or a widget whose parent is this container is accepted.
		if (widget == null || widget.parent == this) {
			b = true;
		} else {
			b = false;
		}
        Diagnostics.check(b);
        super.notifyParent();
        // addChild never stores null, so a null widget gives -1 here and ends with no selection.
        final int indexOfChild = this.indexOfChild(widget);
        if (indexOfChild != this.selectedIndex) {
            if (indexOfChild != -1) {
                widget.setActive(true);
            }
            // The old selected child is refreshed before the new index is stored; selecting the
            // child that is already selected changes nothing.
            if (this.selectedIndex != -1) {
                this.getChild(this.selectedIndex).refresh();
                this.selectedIndex = -1;
            }
            this.selectedIndex = indexOfChild;
        }
    }
}
