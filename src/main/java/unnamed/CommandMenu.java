/*
 * Keeps a stack of pushed screens, each with its command box, two soft-key labels with their ids
 * and a saved focus, and turns key presses into command ids. pushScreen adds one entry to each of
 * six parallel stacks and two to pendingStack, and reset takes the top entry off each, so the
 * stacks stay in step. The mode field switches between plain navigation (0) and showing the top
 * command box (1 or 2). setState saves focus before the box opens, and popState gives it back when
 * mode returns to 0. Soft keys are rebuilt from the top entry's labels after each push, pop, mode
 * change or resize.
 */
package unnamed;

import java.util.Vector;

public class CommandMenu extends ContainerWidget {
    /**
     * Screens in push order; the last element is the one on show and the one whose focus saveFocus
     * records.
     */
    private final Vector itemStack = new Vector();
    private final Vector commandStack = new Vector();
    private final Vector labelStack = new Vector();
    /**
     * Ids are held as longs and cast to int when returned from onKey.
     */
    private final LongList idStack = new LongList();
    private final Vector rightLabelStack = new Vector();
    private final LongList rightIdStack = new LongList();
    /**
     * Gets two null slots per push and loses two per reset, keeping its size at twice the number
     * of pushed screens.
     */
    private final Vector pendingStack = new Vector();

    /**
     * Focus targets, one saved when a screen is pushed over an existing one and one each time the
     * command box opens; popState takes them back last in, first out.
     */
    private final Vector focusStack = new Vector();

    /**
     * Static, so it is shared by every menu; the second constructor can clear it for all of them.
     */
    public static boolean drawBorder = true;

    public static void setDrawBorder(boolean b) {
        drawBorder = b;
    }

    /**
     * Empty hook called first by paint, so anything a subclass draws here lies under the border
     * line and the children.
     */
    public void paintOverlay(ScreenPainter g, int x, int y) {
    }

    private String softLeftText;
    private String softRightText;

    /**
     * Not read here; RootScreen sets it to black and fills its soft-key bar with it.
     */
    public int backgroundColor = 0xffffff;
    /**
     * Counts presses of key 8 against holds of it; see onKeyHold.
     */
    private int repeatCount;
    /**
     * 0 for plain navigation, 1 or 2 while the top command box is shown; outside the constructors
     * it changes only in setState.
     */
    private int mode;

    /**
     * The labels exist even in full-screen mode, where they are never added as children. A
     * non-null key is still what lets onKey and getRightKeyId return a command id.
     */
    private WrappedText leftSoftKey;
    private WrappedText rightSoftKey;

    /**
     * Comes from pushScreen's last argument; when true, the next pushScreen first pops this screen
     * with reset, so such screens replace each other instead of stacking.
     */
    private boolean pushed;
    public WidgetFont font;

    public boolean fullScreen;

    /**
     * Full-screen variant with no font; getContentHeight then returns the whole height without
     * touching font.
     */
    public CommandMenu(int width, int height) {
        super(0, 0, width, height);
        softLeftText = "Select";
        softRightText = "Cancel";
        fullScreen = true;
        mode = 0;
    }


    /**
     * Uses font for the soft keys and the reserved bar; font1 is not stored. When the
     * microedition.platform property has the prefix checked below, it switches to full screen and
     * turns the border off for every instance, because drawBorder is static.
     */
    public CommandMenu(int width, int height, WidgetFont font, WidgetFont font1) {
        super(0, 0, width, height);
        softLeftText = "Select";
        softRightText = "Cancel";
        String s = System.getProperty("microedition.platform");
        if (s != null && s.startsWith("RIM ")) {
            fullScreen = true;
            drawBorder = false;
        }
        this.font = font;
        mode = 0;
    }

    /**
     * Rebuilds both keys, since their positions and compact mode depend on width and height.
     */
    public void onResize(int x, int y, int width, int height) {
        restoreSoftKeys();
    }


    /**
     * Returns the id pushed alongside the label that restoreSoftKeys shows
     * on the right key.
     */
    private int getRightKeyId() {
        // rightSoftKey is built from labelStack's top in restoreSoftKeys, so its id is idStack's
        // top; -1 means no command.
        if (rightSoftKey != null) {
            return ((int) idStack.peekLast());
        } else {
            return -1;
        }

    }

    /**
     * Compact layout applies only when the global landscape flag is set and the widget is wider
     * than tall: a 320x240 menu qualifies, a 240x240 one does not.
     */
    private boolean isCompactMode() {
        if (!ContentPart.landscapeMode || width <= height) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * @return true while the command box is shown (mode 1 or 2).
     */
    public final boolean isEditing() {
        if (mode == 1 || mode == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only in mode 0 are the soft-key labels shown or hidden; while the command box is open the
     * call does nothing.
     */
    public void setActive(boolean active) {
        switch (mode) {
            case 0:
                if (leftSoftKey != null) {
                    leftSoftKey.setVisible(active);
                }
                if (rightSoftKey != null) {
                    rightSoftKey.setVisible(active);
                }
                break;

            case 1:
            case 2:
            default:
                break;
        }
    }

    /**
     * Returns a command id, -2 after opening the command box, or -1 when the key is not handled.
     * Key 8 counts presses so that onKeyHold can tell a hold right after one press from later
     * holds; any other key clears the count.
     */
    public int onKey(KeyEvent evt) {
        int keyCode = evt.keyId;

        if (keyCode == 8) {
            // A negative count, left by extra holds, restarts from zero so this press counts as 1.
            if (repeatCount < 0) {
                repeatCount = 0;
            }
            repeatCount++;
        } else {
            repeatCount = 0;
        }

        switch (mode) {
            case 0:
                // Key 5 fires the command of the right key.
                if (keyCode == 5) {
                    return getRightKeyId();
                } else if (keyCode == 6) {
                    // Before any screen is pushed there is no command box.
                    CommandBox box = commandStack.size() > 0 ? (CommandBox) commandStack.lastElement() : null;
                    // Key 6 opens the top command box if the screen has one. Otherwise it fires
                    // the left key's command, whose id is on rightIdStack because the left key
                    // shows rightLabelStack's top.
                    if (box != null) {
                        setState(1);
                        return -2;
                    } else if (leftSoftKey != null) {
                        return ((int) rightIdStack.peekLast());
                    }
                }

            // Mode 0 keys not handled above fall through to here, as do all keys while the box is
            // open.
            case 1:
            case 2:
            default:
                return -1;
        }

    }

    /**
     * A hold of key 8 fires the right key only when it brings the count from 1 to 0. onKey(8) sets
     * 1 and this hold sets 0 and returns the id; a second hold makes it -1 and returns -1.
     */
    public int onKeyHold(KeyEvent evt) {
        int keyCode = evt.keyId;
        if (keyCode == 8) {
            repeatCount--;
        }

        switch (mode) {
            case 0:
                if (keyCode == 8 && repeatCount == 0) {
                    return getRightKeyId();

                }
            case 1:
            case 2:
            default:
                return -1;
        }
    }

    /**
     * The first argument becomes the right-key text. Outside edit mode the texts are only stored:
     * setState shows them when the command box opens, and restoreSoftKeys puts the screen's labels
     * back when it closes.
     */
    public final void setSoftKeyLabels(String rightSoftKeyLabel, String leftSoftKeyLabel) {
        this.softRightText = rightSoftKeyLabel;
        this.softLeftText = leftSoftKeyLabel;
        if (isEditing()) {
            updateRightKey(softRightText);
            updateLeftKey(softLeftText);
        }
    }

    /**
     * Order matters: overlay first, then the one-pixel black line on the first row below the
     * content, then the children on top.
     */
    public void paint(ScreenPainter g, int x, int y) {
        paintOverlay(g, x, y);
        if (drawBorder) {
            g.setColor(0);
            g.fillRect(x, y + getContentHeight(), width, 1);
        }
        super.paint(g, x, y);
    }


    // bit 4 aligns the key to the right edge, bit 0x20 to the bottom edge
    private WrappedText createSoftKey(String softLeftText, int align) {
        // Example: width 240, a text 40 wide and bit 4 give x = 240 - 40 - 4 = 196; height 320, a
        // 16-pixel font and bit 0x20 give y = 300. Bits 1 and 8 from the update methods are
        // ignored here.
        int x = 4;
        if ((align & 4) != 0) {
            x = width - font.stringWidth(softLeftText) - 4;
        }

        int y = 4;
        if ((align & 0x20) != 0) {
            y = height - font.getHeight() - 4;
        }

        WrappedText text = new WrappedText(x, y, font, softLeftText);
        text.color = 0;
        return text;
    }


    /**
     * height excluding height of softKey menu
     */
    public final int getContentHeight() {
        // Example: height 320 with a 16-pixel font leaves 320 - 24 = 296; in full screen the whole
        // 320 is content.
        if (!fullScreen) {
            return height - (8 + font.getHeight());
        } else {
            return height;
        }
    }

    /**
     * The left key shows the top of rightLabelStack and the right key the top of labelStack. A
     * null label leaves that key absent, and an empty stack clears both keys.
     */
    private void restoreSoftKeys() {
        if (itemStack.size() > 0) {
            updateLeftKey((String) rightLabelStack.lastElement());
            updateRightKey((String) labelStack.lastElement());
        } else {
            updateLeftKey(null);
            updateRightKey(null);
        }
    }


    /**
     * Records the top screen's focus target so popState can restore it later. With no screen, or a
     * null screen on top, nothing is recorded; a null target is recorded and later makes popState
     * fall back to activateKey(2).
     */
    private void saveFocus() {
        Widget current;
        if (itemStack.size() > 0) {
            current = (Widget) itemStack.lastElement();
        } else {
            current = null;
        }

        if (current != null) {
            focusStack.addElement(current.getFocusTarget());
        }
    }

    /**
     * Restores focus on the top screen from the last saved target, or calls activateKey(2) on it
     * when none is left, then rebuilds the soft keys for that screen.
     */
    private void popState() {
        if (itemStack.size() > 0) {
        	Widget current = (Widget) itemStack.lastElement();

            if (current != null) {
            	Widget child = null;
                if (focusStack.size() > 0) {
                    child = (Widget) focusStack.lastElement();
                    focusStack.removeElementAt(focusStack.size() - 1);
                }

                if (child == null) {
                    current.activateKey(2);
                } else {
                    child.activate();
                }
            }
        }
        restoreSoftKeys();
    }


    /**
     * Pops the top screen: leaves edit mode, removes the screen and its box from the children,
     * drops the top of each parallel stack, then restores focus and keys for the screen below.
     */
    public final void reset() {
        pushed = false;
        // Leaving edit mode first hides this screen's box and uses up the focus saved when the box
        // opened, so the popState at the end takes the entry saved by pushScreen.
        setState(0);
        if (itemStack.size() > 0) {
            Widget widget = (Widget) itemStack.lastElement();
            if (widget != null) {
                removeChild(widget);
            }
            itemStack.removeElementAt(itemStack.size() - 1);
        }

        if (commandStack.size() > 0) {
            CommandBox commandBox = (CommandBox) commandStack.lastElement();

            if (commandBox != null) {
                removeChild(commandBox);
            }
            commandStack.removeElementAt(commandStack.size() - 1);
        }


        if (labelStack.size() > 0) {
            labelStack.removeElementAt(labelStack.size() - 1);
        }

        if (idStack.size > 0) {
            idStack.removeAt(idStack.size - 1);
        }

        if (rightLabelStack.size() > 0) {
            rightLabelStack.removeElementAt(rightLabelStack.size() - 1);
        }

        if (rightIdStack.size > 0) {
            rightIdStack.removeAt(rightIdStack.size - 1);
        }

        if (pendingStack.size() > 0) {
            // Two slots per screen, matching the two addElement calls in pushScreen.
            pendingStack.setSize(pendingStack.size() - 2);
        }

        popState();
    }


    /**
     * Does nothing when the mode is unchanged. Moving straight between 1 and 2 runs the show
     * branch again and saves another focus entry.
     */
    public void setState(int newMode) {
        if (mode != newMode) {
            CommandBox commandBox = null;

            if (commandStack.size() > 0) {
                commandBox = (CommandBox) commandStack.lastElement();
            }

            switch (newMode) {
                case 0:
                    // Back to 0: hide the box, then restore focus and the screen's own labels.
                    if (commandBox != null) {
                        commandBox.setVisible(false);
                    }

                    popState();
                    break;
                case 1:
                case 2:
                    // Opening saves focus before the box takes it, then puts the menu's own texts
                    // on the keys even when the screen has no box.
                    if (commandBox != null) {
                        saveFocus();
                        commandBox.setVisible(true);
                        commandBox.activate();
                    }

                    updateLeftKey(softLeftText);
                    updateRightKey(softRightText);

                default:
                    break;
            }
            mode = newMode;
        }
    }

    /**
     * Unswapped, the right key goes to the bottom-left corner (0x20|1, with bit 1 ignored by
     * createSoftKey) or, in compact mode, to the bottom-right (4|32). Swapped keys move it to the
     * bottom-right (0x20|4) or the top-right (4|8).
     */
    private void updateRightKey(String str) {
        removeChild(rightSoftKey);
        rightSoftKey = null;
        if (str != null) {
            int alignment;

            if (isCompactMode()) {
                alignment = 4 | (!ContentPart.swapSoftKeys ? 32 : 8);
            } else {
                alignment = 0x20 | (!ContentPart.swapSoftKeys ? 1 : 4);
            }

            {
                rightSoftKey = createSoftKey(str, alignment);
                if (!fullScreen) {
                    addChild(rightSoftKey);
                }
            }
        }
    }

    /**
     * Places the key in the corner opposite the right key and passes the alignment and an anchor
     * point to the top command box. commandStack must not be empty when str is not null, since
     * Vector.lastElement throws NoSuchElementException on an empty Vector.
     */
    private void updateLeftKey(String str) {
        removeChild(leftSoftKey);
        leftSoftKey = null;

        if (str != null) {
            int alignment;
            int x;
            int y;

            if (isCompactMode()) {
                x = width;
                y = getContentHeight() + 1;
                alignment = 4 | (!ContentPart.swapSoftKeys ? 8 : 32);

                // An unswapped compact layout anchors the box just below the top-right key instead
                // of at the content bottom: with a 16-pixel font, y = 24.
                if (!ContentPart.swapSoftKeys) {
                    y = 8 + font.getHeight();
                }

            } else {
                // Non-compact: anchor at the right edge, or the left edge when swapped, one pixel
                // below the content area.
                x = !ContentPart.swapSoftKeys ? width : 0;
                y = getContentHeight() + 1;
                alignment = 0x20 | (!ContentPart.swapSoftKeys ? 4 : 1);
            }

            CommandBox currentBox = (CommandBox) commandStack.lastElement();

            // pushScreen accepts a null box, in which case only the key is built.
            if (currentBox != null) {
                currentBox.setBounds(alignment, x, y);
            }

            {
                leftSoftKey = createSoftKey(str, alignment);
                if (!fullScreen) {
                    addChild(leftSoftKey);
                }
            }
        }
    }


    /**
     * name/id drive the right key and key 5, name2/id2 the left key and key 6. The steps run in
     * order: pop a replaceable screen, leave edit mode, save the old top's focus, grow the stacks,
     * then add the widgets and rebuild the keys. Throws IllegalArgumentException when fullScreen
     * is set.
     */
    public final void pushScreen(Widget screen, CommandBox cmdBox, String name, int id, String name2, int id2, boolean push) {
        if (!fullScreen) {
            if (pushed) {
                reset();
            }
            pushed = push;
            setState(0);

            saveFocus();

            itemStack.addElement(screen);
            commandStack.addElement(cmdBox);
            labelStack.addElement(name);
            idStack.add(id);
            rightLabelStack.addElement(name2);
            rightIdStack.add(id2);
            pendingStack.addElement(null);
            pendingStack.addElement(null);

            if (screen != null) {
                screen.setVisible(true);
            }

            if (cmdBox != null) {
                cmdBox.setVisible(false);
            }

            notifyParent();
            addChild(screen);
            addChild(cmdBox);

            if (screen != null && !screen.isFocusOwner()) {
                screen.notifyParent();
            }

            restoreSoftKeys();
        } else {
            throw new IllegalArgumentException("For devices w/o Menu bar (Blackberry), use the push variant for GoogleCommand(s)");
        }
    }


}
