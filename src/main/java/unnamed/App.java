package unnamed;

/**
 * Static access to the one controller and its root menu, for pages that run their own threads.
 */
public final class App {
    /**
     * Must be set before any method here runs, since each goes through it.
     */
    public static MiniTubeApp controller;

    /** The page last passed to RootScreen.setPage through the controller. */
    public static FramedPanel currentScreen;

    public static void showForm(ListDialog form) {
        controller.menu.setForm(form);
    }

    /** Shows the upload dialog for an upload request and starts the upload. */
    public static void showUpload(MiniTubeApp request) {
        // The dialog is shown before the upload is started.
        controller.menu.setContent(request);
        controller.startUpload(request);
    }

    public static void refreshMenu() {
        controller.menu.refreshCurrent();
    }

    public static void showAlert(int paneType, String title, String message) {
        // Holds the same lock as other code synchronized on the app instance while the pane
        // changes.
        synchronized (MiniTubeApp.getInstance()) {
            controller.menu.setContentById(paneType, title, message);
        }
    }

    /** False while the soft-key labels sit in a column at the right instead of along the bottom. */
    public static boolean hasSoftKeys() {
        return controller.menu.isPortrait() || !ContentPart.landscapeMode;
    }

    public static void invalidateScreen() {
        controller.menu.requestRepaint();
    }

    public static void repaint() {
        controller.menu.invalidate();
    }
}
