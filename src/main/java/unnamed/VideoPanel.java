package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Media widget that runs player actions on worker threads.
 */
public final class VideoPanel extends Widget {

    private PlayerListener listener;
    /**
     * Both controls are created once and passed to every player that open creates.
     */
    private MediaPlayerWrapper playerControl;
    private MediaPlayerWrapper volumeControl;
    /**
     * The player that is currently in use.
     */
    public MediaPlayerWrapper player;

    /**
     * Sets the volume on the volume control.
     */
    public final void setVolume(int volume) {
        volumeControl.setVolume(volume);
    }

    /**
     * Creates a new player and starts the open action on a worker thread.
     */
    public final void open(String url, int level) {
        // Each open replaces the current player; the old one is not released here.
        player = new MediaPlayerWrapper(url, listener, volumeControl, playerControl);
        player.setLevel(level);
        player.setBounds(offsetX, offsetY, width, height);
        // Opening runs on its own thread, so this returns before the player is open.
        startAction(1);
    }

    public final void onResize(int offsetX, int offsetY, int originalWidth, int originalHeight) {
        if (player != null) {
            // Reset player to the widget bounds.
            int x1 = this.offsetX;
            int y1 = this.offsetY;
            int x2 = width;
            int y2 = height;
            player.setBounds(x1, y1, x2, y2);
            startAction(4);
        }
    }

    /**
     * Needs a player; there is no null check here.
     */
    public final void setPlayerBounds(int x, int y, int width, int height, int level) {
        // Reset player to specified bounds.
        player.setBounds(x, y, width, height);
        player.setLevel(level);
        startAction(4);
    }

    public final void release() {
        // Runs after the controls are released on this thread. The player field still refers to
        // the released player afterwards.
        player.deallocate();
        playerControl.close();
        playerControl.setVolumeControl(null);
        startAction(3);
    }

    public final void seekStart() {
        startAction(6);
    }

    public final void closePlayer() {
        startAction(7);
    }

    public final synchronized void pausePlayback() {
        startAction(2);
        // The pause runs at once, while action 2 runs later on its own thread.
        volumeControl.pause();
    }

    public final void stopPlayback() {
        // Runs on the caller's thread, unlike the threaded actions, and needs a player.
        volumeControl.reset();
        player.stop();
    }

    public final void volumeUp() {
        // stepVolume returns the new level, which is then applied.
        setVolume(volumeControl.stepVolume(true));
    }

    public final void volumeDown() {
        setVolume(volumeControl.stepVolume(false));
    }

    /**
     * Seeks ten seconds back; times are in microseconds.
     */
    public final void seekBack() {
        // Unlike startAction, this starts a thread even when there is no player.
        new Thread(new Task2(player, 5, -10000000L)).start();
    }

    public final void seekForward() {
        new Thread(new Task2(player, 5, 10000000L)).start();
    }

    /**
     * Leaves the wait after a seek or replay by pausing.
     */
    public final void cancelWait() {
        pausePlayback();
    }

    public final void toggleMute() {
        // The mute state comes from the volume control; when the player is not ready, nothing
        // changes.
        if (volumeControl.isMuted()) {
            unmuteIfActive();
        } else {
            muteIfActive();
        }
    }

    public final void unmuteIfActive() {
        // Requires a player, since isReady reads it without a null check.
        if (isReady()) {
            volumeControl.unmute();
        }
    }

    public final void muteIfActive() {
        if (isReady()) {
            volumeControl.mute();
        }
    }

    /**
     * Returns the duration of the media, or 0 if there is no player.
     */
    public final synchronized long getDuration() {
        // Synchronized so the player field is read consistently with the other synchronized
        // methods.
        return player != null ? player.getDurationMicros() : 0L;
    }

    /**
     * Returns the current position in the media, or 0 if there is no
     * player.
     */
    public final synchronized long getPosition() {
        // Reads the stored position field rather than querying the player.
        return player != null ? player.positionMicros : 0L;
    }

    /**
     * Toggle playback state. This operation checks the current player
     * state.
     */
    public final synchronized void togglePlayback() {
    	// Only the prefetched and started states toggle; in any other state the call does nothing.
    	if (player.player.getState() == Player.PREFETCHED) {
    		player.start();
    	} else if (player.player.getState() == Player.STARTED) {
    		player.stop();
    	}
    }

    /**
     * Each action gets its own new thread, so actions may finish out of order; nothing runs while
     * there is no player.
     */
    private void startAction(int action) {
        // Create a thread to run this action.
        if (player != null) new Thread(new Task2(player, action)).start();
    }

    public VideoPanel(int offsetX, int offsetY, int width, int height, PlayerListener listener) {
        super(offsetX, offsetY, width, height);
        this.listener = listener;
        // Create the player control.
        playerControl = new MediaPlayerWrapper(listener);
        volumeControl = new MediaPlayerWrapper(listener, false);
    }

    public final void paint(ScreenPainter painter, int x, int y) {
        // Paint a black background.
        painter.setColor(0x000000);
        painter.fillRect(x, y, width, height);
    }

    public final synchronized void showDisplay() {
        // Display calls go to the shared control, not to the current player.
        playerControl.acquire();
    }

    public final synchronized void hideDisplay() {
        playerControl.release();
    }

    public final synchronized void refreshControl() {
        playerControl.refresh();
    }

    public final synchronized void startPlayback() {
        // Needs a player; this throws NullPointerException before the first open.
        player.start();
    }

    public final synchronized boolean isReady() {
        return player.ready;
    }

}
