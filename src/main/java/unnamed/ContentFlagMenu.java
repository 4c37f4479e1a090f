/*
 * Keeps three stacked lists, the main items at index 0, a middle list holding either flag
 * categories or side buttons at index 1, and the reasons of the selected category at index 2, and
 * shows one at a time. Each loading method fills a list and then either switches to it at once
 * through commitSelection or starts a slide through animateTo, which onTimer advances until its
 * 500-unit countdown runs out. shownIndex names the visible list and targetIndex the one sliding
 * in, while scrollState is 1 during a slide and 0 otherwise. Each committed switch hides the other
 * two lists and sends the new list's title to the listener.
 */
package unnamed;

// Three-level menu: main items, flag categories, and the reasons of the selected category
public final class ContentFlagMenu extends ContainerWidget {

    /**
     * Built in the static block; onResize turns these into the main list, leaving out command 94
     * unless Config.isSideMenuEnabled() is true.
     */
    private static final ButtonSpec[] mainButtons;
    private static final ButtonSpec[] sideButtons;
    private ItemStrip playlistItems;
    private ItemStrip categoryList;
    private ItemStrip flagList;
    /**
     * Titles sent to the listener when list 0, 1 or 2 is committed; each is set by the method that
     * fills its list.
     */
    private String mainTitle;
    private String sideTitle;
    private String flagTitle;
    public TitleListener listener;
    /**
     * Indexed by the category list's selection, in the same order as categoryItems and
     * Strings.flagCategoryLabels.
     */
    private static final String[] categoryNames = {"porn", "violence", "hate", "dangerous", "rights", "spam"};
    /**
     * Reason strings per category; the last category has an empty array, so it gets no reasons.
     */
    private static final String[][] categoryItems;
    /**
     * Set from the flag of loadCategoryItems or loadSideItems and cleared by resetToFirst; while
     * true, movePrevious will not step back from list 1 to list 0.
     */
    private boolean expanded;
    private int shownIndex;
    private int targetIndex;
    /**
     * 1 while a slide runs, 0 otherwise; animateTo refuses to start a second slide while it is 1.
     */
    private int scrollState;
    /**
     * Counts down from 500 by the elapsed time passed to onTimer.
     */
    private int animFrames;

    /**
     * Returns the reason at the flag list's selection within the selected category, or "" when
     * that selection is out of range, for example -1 or any index in the last category, whose
     * array is empty.
     */
    public final String getSelectedItem() {
        int i = categoryList.getSelectedIndex();
        int j = flagList.getSelectedIndex();
        if (j < 0 || j >= categoryItems[i].length) {
            return "";
        } else {
            return categoryItems[i][j];
        }
    }

    /**
     * The category list's selected index must be valid for Strings.flagCategoryLabels.
     */
    public final String getCategoryTitle() {
        int i = categoryList.getSelectedIndex();
        return Strings.flagCategoryLabels[i];
    }

    public final String getCategoryName() {
        int i = categoryList.getSelectedIndex();
        return categoryNames[i];
    }

    private ItemStrip getTargetList() {
        return getList(targetIndex);
    }

    private ItemStrip getSelectedList() {
        return getList(shownIndex);
    }

    /**
     * Command value of the selected item in the visible list, or -1 when that list has no
     * selection.
     */
    public final int getSelectedCommandId() {
        return getList(shownIndex).getSelectedValue();
    }

    /**
     * Refuses on list 0, and on list 1 while expanded; otherwise restores the previous list's
     * saved selection before sliding to it, and returns true whenever this index check passes.
     */
    public final boolean movePrevious() {
        if (shownIndex != 0 && !(shownIndex == 1 && expanded)) {
            getList(shownIndex - 1).selectSavedItem();
            animateTo(shownIndex - 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any index other than 0, 1 or 2 gives null.
     */
    private ItemStrip getList(int idx) {
        switch (idx) {
            case 0:
                return playlistItems;

            case 1:
                return categoryList;

            case 2:
                return flagList;

            default:
                return null;
        }
    }

    private void animateTo(int idx) {
        if (idx != shownIndex && scrollState != 1) {
            targetIndex = idx;
            // The target is made visible at the start so it can be drawn while it slides in.
            setListActive(targetIndex, true);
            animFrames = 500;
            scrollState = 1;
        }
    }

    /**
     * Goes back to the main list, at once when flag is true, otherwise by a slide.
     */
    public final void resetToFirst(boolean flag) {
        expanded = false;
        selectIndex(0, flag);
    }

    private void setListActive(int idx, boolean flag) {
        getList(idx).setVisible(flag);
    }

    private void selectIndex(int idx, boolean flag) {
        if (flag) {
            commitSelection(idx);
        } else {
            animateTo(idx);
        }
    }

    @Override
    public final void onTimer(int time) {
        // Slide the current and the target list while a transition runs
        if (scrollState != 0) {
            animFrames -= time;
            if (animFrames > 0) {
                // The offset grows linearly from 0 to width; with width 240, after 100 units
                // animFrames is 400 and offset = 240 - 240*400/500 = 48.
                int offset = width - width * animFrames / 500;
                // Moving to a higher index pushes the current list out to the left and brings the
                // target in from the right; moving back mirrors this.
                if (targetIndex >= shownIndex) {
                    getSelectedList().setOffsetX(0 - offset);
                    getTargetList().setOffsetX(width - offset);
                } else {
                    getSelectedList().setOffsetX(offset);
                    getTargetList().setOffsetX(0 - width + offset);
                }
            } else {
                // Once the countdown reaches zero, the target is snapped into place and the slide
                // ends.
                commitSelection(targetIndex);
            }
            invalidate();
        }
        // Called on every tick, so child widgets get the timer even while no slide runs.
        super.onTimer(time);
    }

    private void commitSelection(int idx) {
        // Cleared first so that a new slide can start as soon as this commit is done.
        scrollState = 0;

        ItemStrip strip = getList(idx);
        strip.setOffsetX(0);
        strip.setVisible(true);
        // The focus steps are skipped when the strip already owns focus.
        if (!strip.isFocusOwner()) {
            strip.notifyParent();
            strip.activateKey(2);
        }

        shownIndex = idx;

        for (int i = 0; i < 3; i++) {
            if (i != idx) {
                setListActive(i, false);
            }
        }

        // The listener is optional; an index outside 0 to 2 would report a null title.
        if (listener != null) {
            TitleListener listener1 = listener;
            String s;
            switch (idx) {
                case 0:
                    s = mainTitle;
                    break;

                case 1:
                    s = sideTitle;
                    break;

                case 2:
                    s = flagTitle;
                    break;

                default:
                    s = null;
                    break;
            }
            listener1.onTitleChanged(s);
        }
    }

    /**
     * Rebuilds the reason list for the currently selected category, giving every item the value
     * 97, then slides to list 2; a category with no reasons gives an empty list.
     */
    public final void loadFlags() {
        String _side[];
        flagList.clear();

        int i = categoryList.getSelectedIndex();
        _side = categoryItems[i];
        for (i = 0; i < _side.length; i++) {
            ListItem listitem = new ListItem(_side[i]);
            listitem.setWidth(flagList.getItemWidth());
            flagList.addItem(listitem, 97);
        }

        flagTitle = Strings.flagReasonsTitle;
        selectIndex(2, false);
    }

    @Override
    public final void onResize(int x, int y, int oldWidth, int oldHeight) {
        // All three strips cover the whole menu at the same place; only their x offsets set them
        // apart during a slide.
        playlistItems.setBounds(0, 0, width, height);
        categoryList.setBounds(0, 0, width, height);
        flagList.setBounds(0, 0, width, height);

        // The main list is filled only once, on the first resize, after the strips have their
        // width for setWidth.
        if (playlistItems.getItemCount() == 0) {
            for (int m = 0; m < mainButtons.length; m++) {
                if (mainButtons[m].commandId != 94 || Config.isSideMenuEnabled()) {
                    ListItem listitem;
                    // The shortcut character is optional.
                    if (mainButtons[m].shortcut != null) {
                        listitem = new ListItem(mainButtons[m].label, mainButtons[m].shortcut);
                    } else {
                        listitem = new ListItem(mainButtons[m].label);
                    }
                    listitem.setWidth(playlistItems.getItemWidth());
                    playlistItems.addItem(listitem, mainButtons[m].commandId);
                }
            }
            mainTitle = Strings.mainMenuTitle;
        }
    }

    /**
     * Adds one item per label, with value 97 when that category has no reasons and 76 otherwise;
     * categoryItems must have at least as many entries as there are labels.
     */
    public final void loadCategoryItems(boolean flag) {
        expanded = flag;
        categoryList.clear();

        for (int i = 0; i < Strings.flagCategoryLabels.length; i++) {
            ListItem listitem = new ListItem(Strings.flagCategoryLabels[i]);
            listitem.setWidth(categoryList.getItemWidth());
            categoryList.addItem(listitem, categoryItems[i].length == 0 ? 97 : 76);
        }

        sideTitle = Strings.flagCategoriesTitle;
        selectIndex(1, flag);
    }

    /**
     * Reuses the category list at index 1, replacing any categories, so the category getters then
     * read the side items' selection.
     */
    public final void loadSideItems(boolean flag) {
        expanded = flag;
        categoryList.clear();

        for (int i = 0; i < sideButtons.length; i++) {
            ListItem listitem = new ListItem(sideButtons[i].label);
            listitem.setWidth(categoryList.getItemWidth());
            categoryList.addItem(listitem, sideButtons[i].commandId);
        }

        sideTitle = Strings.sideMenuTitle;
        selectIndex(1, flag);
    }

    /**
     * Strips are added in list order 0, 1, 2; their bounds are first set by onResize.
     */
    public ContentFlagMenu() {
        playlistItems = new ItemStrip(false, true);
        addChild(playlistItems);
        categoryList = new ItemStrip(false, true);
        addChild(categoryList);
        flagList = new ItemStrip(false, true);
        addChild(flagList);
    }

    static {
        // Each ButtonSpec takes a label, a command id and an optional shortcut character.
        mainButtons = (new ButtonSpec[]{
                new ButtonSpec(Strings.labelCommand12, 12, '7'), new ButtonSpec(Strings.labelCommand96, 96), new ButtonSpec(Strings.labelCommand89, 89), new ButtonSpec(Strings.labelCommand93, 93), new ButtonSpec(Strings.sideMenuTitle, 94, '6'), new ButtonSpec(Strings.labelCommand95, 95, '#')
        });
        sideButtons = (new ButtonSpec[]{
                new ButtonSpec(Strings.labelCommand102, 102), new ButtonSpec(Strings.labelCommand98, 98)
        });
        categoryItems = (new String[][]{
                Strings.pornReasons, Strings.violenceReasons, Strings.hateReasons, Strings.dangerousReasons, Strings.rightsReasons, new String[0]
        });
    }
}
