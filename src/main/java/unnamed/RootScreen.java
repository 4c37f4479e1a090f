/*
 * Top-level screen that shows one page, with at most one form dialog on top, through the
 * CommandMenu stack. setPage and setForm both start with dismissForm, which pops an open form and
 * pushes the page again, so a form is pushed above the page's entry. The class paints the soft-key
 * bar itself, showing a label in label mode or else the page's icon. While frozen it draws only
 * the page on black. The repaintPending flag makes getClipBounds report no clip until the next
 * paint.
 */
package unnamed;

public final class RootScreen extends CommandMenu {
    /**
     * While set, key events return -1 and paint shows only the current page on black.
     */
    public boolean frozen;

    private ListDialog currentForm;
    FramedPanel currentPage;
    private Rect clipBounds;
    private boolean repaintPending;

    public MiniTubeApp content;
    /**
     * Side of the square clip set on each timer tick while a page is shown.
     */
    public int iconSize;
    /** Height kept back for the soft-key bar; 0 when the menu runs full screen. */
    public int reservedHeight;

    /**
     * In label mode the second key text is empty, and paint draws the page or form label in the
     * bar.
     */
    public RootScreen(MiniTubeApp mainContent) {
        super(mainContent.canvasHeight, mainContent.canvasWidth, FontFactory.getDefaultFont(), FontFactory.getDefaultFont());
        content = mainContent;
        backgroundColor = 0;
        clipBounds = new Rect();
        String leftKeyLabel = Strings.primarySoftKeyLabel;
        String rightKeyLabel;
        if (!Config.isLabelMode()) {
            rightKeyLabel = Strings.secondarySoftKeyLabel;
        } else {
            rightKeyLabel = "";
        }
        setSoftKeyLabels(leftKeyLabel, rightKeyLabel);
        iconSize = 24;
        // Computed from the font given to the constructor: a 16-pixel font reserves 24 pixels.
        reservedHeight = height - getContentHeight();
    }

    /**
     * Resets the clip to an iconSize square at the origin (24 x 24) while a page is shown, or to
     * empty, before the base timer handling; expandClip can only grow it afterwards.
     */
    public final void onTimer(int millis) {
        if (currentPage != null) {
            clipBounds.set(0, 0, iconSize, iconSize);
        } else {
            clipBounds.set(0, 0, 0, 0);
        }
        super.onTimer(millis);
    }

    /**
     * Repaints when opening mode 1 or when already editing. isEditing is read before the base call
     * changes the mode, so closing the box also repaints; opening mode 2 from 0 does not.
     */
    public final void setState(int newState) {
        if (newState == 1 || isEditing()) {
            requestRepaint();
        }
        super.setState(newState);
    }

    /**
     * A square screen counts as portrait.
     */
    public final boolean isPortrait() {
        if (height >= width) {
            return true;
        } else {
            // Landscape
            return false;
        }
    }

    public final int onKeyHold(KeyEvent evt) {
        if (!frozen) {
            return super.onKeyHold(evt);
        }
        return -1;
    }

    /**
     * Frozen screens swallow keys. In label mode, key 7 returns the label id of the shown form, or
     * else of the page, but only when the base menu did not handle the key and the box is not
     * open.
     */
    public final int onKey(KeyEvent evt) {
        if (!frozen) {
            if (isEditing()) {
                requestRepaint();
            }
            int r = super.onKey(evt);

            if (r == -1 && evt.keyId == 7 && Config.isLabelMode() && !isEditing()) {
                if (!hasForm()) {
                    return currentPage.info.labelId;
                } else {
                    return currentForm.label.labelId;
                }
            }
            return r;
        } else {
            return -1;
        }
    }

    /**
     * Ignored when no page is set.
     */
    public final void forwardKey(int keyCode) {
        if (currentPage != null) {
            currentPage.processKey(keyCode);
        }
    }

    /**
     * The base call rebuilds the soft keys; the page then fills the content area above the bar,
     * and an open form is recentred.
     */
    public final void onResize(int oldX, int oldY, int oldWidth, int oldHeight) {
        super.onResize(oldX, oldY, oldWidth, oldHeight);
        if (currentPage != null) {
            currentPage.setBounds(0, 0, width, getContentHeight());
        }
        requestRepaint();
        if (hasForm()) {
            centerForm(currentForm);
        }
    }

    public final void dismissForm() {
        if (currentForm != null) {
            // Cleared before reset and refreshCurrent so refreshCurrent sees no form and shows the page again.
            currentForm = null;

            reset();
            updateSelection();
            refreshCurrent();
        }
    }

    /**
     * Re-pushes the form if one is shown, otherwise the page. With no form, setPage's own
     * dismissForm does nothing, so the calls do not loop.
     */
    public final void refreshCurrent() {
        if (!hasForm()) {
            setPage(currentPage);
        } else {
            setForm(currentForm);
        }
    }

    /**
     * Marks the page as tiled while a form covers it; currentPage must be set.
     */
    private void updateSelection() {
        requestRepaint();
        currentPage.tiled = hasForm();
    }

    /**
     * The flag also makes getClipBounds return null until paint clears it.
     */
    public final void requestRepaint() {
        repaintPending = true;
        invalidate();
    }

    /**
     * With a page already shown, reset pops its entry and the same page is pushed back with a
     * newly built menu; setCurrent is skipped because the page did not change. A different page
     * gets setCurrent(false) on the old one and setCurrent(true) on the new one. pushScreen throws
     * if the menu is full screen.
     */
    public final void setPage(FramedPanel xPage) {
        dismissForm();
        if (width != xPage.width || getContentHeight() != xPage.height) {
            xPage.setBounds(0, 0, width, getContentHeight());
        }

        FramedPanel oldPage = currentPage;
        if (oldPage != null) {
            reset();

            if (oldPage != xPage) {
                oldPage.setCurrent(false);
            }
        }

        currentPage = xPage;
        SoftKeyCommands info = currentPage.info;
        pushScreen(currentPage, MenuBuilder.buildMenu(this, currentPage), info.primaryLabel, info.primaryId, info.secondaryLabel, info.secondaryId, false);

        if (oldPage != xPage) {
            currentPage.setCurrent(true);
        }

        updateSelection();
    }

    /**
     * Centres the form 3 pixels below the exact middle: width 240 and form width 200 give x 20;
     * height 320 and form height 100 give y 113.
     */
    private void centerForm(ListDialog form) {
        int x = (width - form.width) / 2;
        int y = (height - form.height) / 2 + 3;
        form.setBounds(x, y, form.width, form.height);
    }

    public final void closeForm() {
        dismissForm();
    }

    public final void setContent(MiniTubeApp request) {
        setForm(MiniTubeApp.createForm(request));
    }

    public final void setContentById(int paneType, String title, String message) {
        setForm(MiniTubeApp.createFormById(paneType, title, message));
    }

    /**
     * dismissForm first leaves the page alone on the stack. The form is then pushed above it with
     * no command box, so key 6 on a form fires its left-key id.
     */
    public final void setForm(ListDialog form) {
        dismissForm();
        currentForm = form;
        centerForm(currentForm);

        SoftKeyCommands info = form.label;
        pushScreen(form, null, info.primaryLabel, info.primaryId, info.secondaryLabel, info.secondaryId, false);
        updateSelection();
    }

    public final boolean hasForm() {
        return currentForm != null;
    }

    /**
     * Returns null instead of the clip rectangle while a repaint is pending.
     */
    public final Rect getClipBounds() {
        return repaintPending ? null : clipBounds;
    }

    /**
     * Grows the clip's width and height to at least w and h, never shrinking them.
     */
    public final void expandClip(int w, int h) {
        if (w > clipBounds.width) {
            clipBounds.width = w;
        }
        if (h > clipBounds.height) {
            clipBounds.height = h;
        }
    }

    /**
     * Tiles the loaded pattern across one row from x while the column is below w, then fills the
     * rest of h below it with dark grey. For example, a 20-pixel pattern and h 320 fill 300 rows
     * starting at y + 20.
     */
    public static void paintPattern(ScreenPainter g, int x, int y, int w, int h) {

        Diagnostics pattern = Diagnostics.loadImage(31);

        for (int i = x; i < w; i += pattern.getWidth()) {
            g.drawImage(pattern, i, y);
        }

        if (h > pattern.getHeight()) {
            g.setColor(0x363636);
            g.fillRect(x, y + pattern.getHeight(), w, h - pattern.getHeight());
        }
    }

    /**
     * w and h are the drawing offsets, used as x and y. The steps run in order: optional pattern,
     * bar fill below the content, grey line at the top of the bar, label or icon, then the base
     * paint with border, soft keys and children. repaintPending is cleared in both branches.
     */
    public final void paint(ScreenPainter g, int w, int h) {
        if (!frozen) {
            if (currentPage != null && currentPage.usesPatternBackground()) {
                paintPattern(g, w, h, width, height);
            }
            g.setColor(backgroundColor);
            int m = getContentHeight();
            g.fillRect(w, h + m, width, height - m);
            g.setColor(0x666666);
            g.fillRect(w, h + m, width, 1);

            // Label mode picks the bar text: the second key label while editing, else the form's
            // or the page's label. Otherwise text stays null and the page icon is drawn instead.
            String text = null;
            if (Config.isLabelMode()) {
                if (!isEditing()) {
                    if (!hasForm()) {
                        text = currentPage != null ? currentPage.info.label : null;
                    } else {
                        text = currentForm.label.label;
                    }
                } else {
                    text = Strings.secondarySoftKeyLabel;
                }
            }
            if (text == null) {
                if (currentPage != null && !hasForm() && !isEditing()) {
                    Diagnostics icon = currentPage.getIcon();
                    if (icon != null) {
                        // The landscape layout puts the icon at the right edge, centred
                        // vertically; otherwise it is centred horizontally just below the content.
                        if (!isPortrait() && ContentPart.landscapeMode) {
                            g.drawImage(icon, width - 4 - icon.getWidth(), (height - icon.getHeight()) / 2);
                        } else {
                            g.drawImage(icon, (width - icon.getWidth()) / 2, getContentHeight() + 4);
                        }
                    }
                }
            } else {
                int x, y;
                WidgetFont f = FontFactory.getDefaultFont();
                g.setTarget(f);

                int w2 = f.stringWidth(text);
                // Same placement rule for text, except that in portrait it sits 4 pixels above the
                // bottom edge.
                if (!isPortrait() && ContentPart.landscapeMode) {
                    x = width - 4 - w2;
                    y = (height - f.getHeight()) / 2;
                    g.drawText(text, x, y);
                } else {
                    x = (width - w2) / 2;
                    y = height - f.getHeight() - 4;
                    g.drawText(text, x, y);
                }

            }
            super.paint(g, w, h);
        } else {
            // Frozen: black screen with only the page drawn, with no bar or keys.
            g.setColor(0);
            g.fillRect(w, h, width, height);
            currentPage.renderIfVisible(g, w, h);
        }
        repaintPending = false;
    }

    /**
     * Does not call the base version, so soft-key visibility stays unchanged; activation only
     * triggers a full repaint.
     */
    public final void setActive(boolean active) {
        if (active) {
            requestRepaint();
        }
    }

    /**
     * Draws nothing; the bar is painted in paint instead.
     */
    public final void paintOverlay(ScreenPainter g, int w, int h) {

    }


}
