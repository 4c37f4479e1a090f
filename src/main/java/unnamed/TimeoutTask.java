package unnamed;

import java.util.TimerTask;

/**
 * Sends command 17 to the app when the timer fires, unless the configuration reports it suspended.
 */
public final class TimeoutTask extends TimerTask {

    private final MiniTubeApp owner;

    private TimeoutTask(MiniTubeApp app) {
        this.owner = app;
    }

    public TimeoutTask(MiniTubeApp app, AccessMarker marker) {
        this(app);
    }

    public final void run() {
        if (!Config.isSuspended()) {
            owner.handleCommand(17);
        }
    }

}
