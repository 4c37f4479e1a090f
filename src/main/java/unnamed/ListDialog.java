package unnamed;

/**
 * Dialog box laid over the current page: a framed body holding its child widgets, with the soft-key
 * labels and command ids in {@link #label}. Used as it is for the shared choice dialog (a message
 * above a list of choices, each sending its command id) and for the upload dialog.
 */
public class ListDialog extends ContainerWidget {

    public SoftKeyCommands label;
    /** Upload settings prepared before an upload or sign-in request is shown. */
    public UploadDetails details = new UploadDetails();
    /** The upload or sign-in request this dialog was last given. */
    public MiniTubeApp request;
    private WrappedText message;
    private ItemStrip choices;

    public ListDialog(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Draws the dark body with a grey frame, then the children.
     */
    public void paint(ScreenPainter painter, int x, int y) {
        painter.setColor(0x222222);
        painter.fillRect(x, y, width, height);
        painter.setColor(0x666666);
        painter.drawRect(x, y, width - 1, height - 1);
        super.paint(painter, x, y);
    }

    /**
     * Removes all choices; the message and choice list are created on first use, with Cancel
     * (command 29) on the left soft key.
     */
    public void clearItems() {
        // The message and list exist only after the first clearItems, so setMessage and addItem
        // need it called first.
        if (choices == null) {
            message = new WrappedText(8, 8, width - 16, 2, FontFactory.getMessageFont(), "");
            addChild(message);
            choices = new ItemStrip(true, true);
            addChild(choices);
            // The soft keys are set only here, on first use; later clears keep them.
            label = new SoftKeyCommands(Strings.cancelLabel, 29, null, -1, null, -1);
        }
        choices.clear();
        setMessage("");
    }

    /**
     * Sets the prompt shown above the choices; the choice list takes the height below it.
     */
    public void setMessage(String text) {
        message.setText(text);
        // The list starts 8 below the message and ends 8 above the bottom: height 180 with the
        // message ending at 40 leaves 180 - 40 - 16 = 124.
        choices.setBounds(8, message.getBottom() + 8, width - 16, height - message.getBottom() - 16);
    }

    /**
     * Appends a choice; selecting it returns the command id as the key result.
     */
    public void addItem(String text, int commandId) {
        ListItem item = new ListItem(text);
        item.setWidth(choices.getItemWidth());
        choices.addItem(item, commandId);
    }

    /**
     * Hands the upload or sign-in request to the dialog, along with the prepared details.
     */
    public void setRequest(MiniTubeApp request) {
        this.request = request;
    }
}
