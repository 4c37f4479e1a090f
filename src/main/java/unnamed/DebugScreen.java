/*
 * Lists the error log text as a scrolling form, with one wrapped text item per log line. The list
 * is rebuilt each time the screen is made visible. Up and down key actions scroll it.
 */
package unnamed;

/**
 * Panel that lists the text from ErrorLog one wrapped line per entry, for debugging.
 */
public final class DebugScreen extends FramedPanel {

    private Form outputList;

    public final void setCurrent(boolean visible) {
        if (visible) {
            refreshOutput();
        }
    }

    /**
     * Actions 1 and 2 go to the list's scroller and return -2; every other action returns -1.
     */
    public final int onKey(KeyEvent event) {

        switch (event.action) {
            case 1: // UpArrow
            case 2: // Down arrow
                outputList.scroller.scrollStep(event.action);
                return -2;
            default:
                return -1;
        }
    }

    public DebugScreen(RootScreen parent, SoftKeyCommands commandParent) {
        super(parent, commandParent, "Debug Output");

        // The list fills the panel below the header: its height is the parent's content height
        // minus the header height.
        outputList = new Form(0, VideoLibraryScreen.getHeaderHeight(), this.width,
                parent.getContentHeight() - VideoLibraryScreen.getHeaderHeight(), false);
        outputList.setSpacing(3);
        this.addChild(outputList);
    }

    public final void refreshOutput() {
        outputList.clearContent();
        int width = outputList.getUsableWidth();

        String[] lines = TextUtil.split(ErrorLog.getLogText(), '\n');
        for (int i = 0; i < lines.length; i++) {
            // Each line wraps to the list's usable width with no height limit, so a long entry
            // takes several rows instead of being cut off.
            WrappedText wrappedText = new WrappedText(0, 0, width, Integer.MAX_VALUE, FontFactory.getDefaultFont(), lines[i]);
            outputList.addContent(wrappedText);
        }

        // The view is scrolled to the selected child and the scroll position synced only when a
        // child is selected.
        if (outputList.getSelectedChild() != null) {
            outputList.scrollToChild(outputList.getSelectedChild());
            outputList.syncScrollFromView();
        }
    }

}
