package unnamed;

/**
 * Area below the player's media bar that shows the activity dots, centred, while it replaces the
 * footer.
 */
public final class ActivityPanel extends ContainerWidget {

    private final ActivityIndicator indicator;

    public ActivityPanel(int x, int y, int width, int height) {
        super(x, y, width, height);
        indicator = new ActivityIndicator(0, 0);
        addChild(indicator);
        onResize(x, y, width, height);
    }

    public final void onResize(int x, int y, int width, int height) {
        // Centres using the panel's stored size, not the arguments; a larger indicator gets a
        // negative offset.
        indicator.setOffsetX((this.width - indicator.width) / 2);
        indicator.setOffsetY((this.height - indicator.height) / 2);
    }
}
