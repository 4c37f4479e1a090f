package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * One class in three roles, each set up by its own constructor. As a media wrapper it drives one
 * MMAPI player per stream (with a shared volume object and a shared device object beside it); as a
 * scroll model it keeps the viewport and content rectangles of a ScrollWidget; as the cookie state it
 * holds the session cookie that DirQueue fetches. Media times are in microseconds, as in MMAPI.
 */
public final class MediaPlayerWrapper {

    /**
     * One lock is shared by every cookie state, not one per object.
     */
    private static final Object cookieLock = new Object();
    private static final int VOLUME_STEP = 20;

    // Stream
    private String url;
    private PlayerListener listener;
    private MediaPlayerWrapper volume;
    private MediaPlayerWrapper device;
    public Player player;
    private VideoControl video;
    private int x;
    private int y;
    private int w;
    private int h;
    private int level;
    private long duration;
    public long positionMicros;
    public boolean ready;
    public boolean displayShown;
    private boolean closed;

    // Volume object: desired level, mute and pause
    private int volumeLevel = 60;
    private boolean muted;
    private boolean paused;

    // Device object: the stream holding the device and its volume control
    private MediaPlayerWrapper stream;
    private VolumeControl volumeControl;

    // Scroll model
    private int up;
    private int down;
    private int left;
    private int right;
    public Rect viewport;
    public Rect content;

    // Cookie state
    private long cookie;
    private boolean cookieExpired;
    private boolean requestInProgress;

    /**
     * A stream for url, reporting to listener, using the shared volume and device objects.
     */
    public MediaPlayerWrapper(String url, PlayerListener listener, MediaPlayerWrapper volume, MediaPlayerWrapper device) {
        this.url = url;
        this.listener = listener;
        this.volume = volume;
        this.device = device;
        // The newest stream takes the device; release(true) clears it only while this stream still
        // holds it.
        device.stream = this;
        // The volume object reaches the volume control through the device, so it must point at the
        // same device as the stream.
        volume.device = device;
        // A new stream starts unpaused.
        volume.reset();
    }

    /**
     * The device object of a media panel.
     */
    public MediaPlayerWrapper(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The volume object of a media panel.
     */
    public MediaPlayerWrapper(PlayerListener listener, boolean muted) {
        this.listener = listener;
        this.muted = muted;
    }

    /**
     * A scroll model; the four ids are the directions up, down, left and right.
     */
    public MediaPlayerWrapper(int up, int down, int left, int right) {
        this.up = up;
        this.down = down;
        this.left = left;
        this.right = right;
        this.viewport = new Rect();
        this.content = new Rect();
    }

    // ---- stream ----

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Marks the stream as released, so an open still in progress does not start it.
     */
    public final synchronized void deallocate() {
        // Synchronized with the closed checks in openAndStart, so a release during opening is seen
        // there.
        this.closed = true;
    }

    public final void start() {
        Player p = this.player;
        // Starting clears a pause, so a later open is not left unstarted.
        this.volume.reset();
        try {
            p.start();
        } catch (MediaException e) {
            sendError(this, p, e);
        }
    }

    public final void stop() {
        Player p = this.player;
        try {
            p.stop();
        } catch (MediaException e) {
            sendError(this, p, e);
        }
    }

    /**
     * Duration of the media in microseconds, 0 while unknown.
     */
    public final long getDurationMicros() {
        return this.duration;
    }

    public final void onStarted() {
        this.ready = true;
    }

    /**
     * The position is kept on stop so a seek afterwards measures from where playback ended.
     */
    public final void onStopped() {
        if (this.player != null) {
            this.positionMicros = this.player.getMediaTime();
        }
    }

    public final void onError() {
        // Setting closed also ends the polling loop in openAndStart.
        this.closed = true;
    }

    /**
     * Shows or hides the video on the canvas.
     */
    public final void setDisplayVisible(boolean visible) {
        VideoControl v = this.video;
        this.displayShown = visible;
        if (v != null) {
            v.setVisible(visible);
        }
    }

    /**
     * With closing, stops and closes the player for good; otherwise plays it again from the start.
     */
    public final void release(boolean closing) {
        Player p = this.player;
        if (closing) {
            synchronized (this) {
                this.closed = true;
            }
            // Another stream may have taken the device since; only the holder clears it.
            if (this.device.stream == this) {
                this.device.close();
            }
            closeQuietly(p);
            return;
        }
        // A stream that never got a player has nothing to replay.
        if (p == null) {
            return;
        }
        try {
            p.setMediaTime(0L);
            this.positionMicros = 0L;
            p.start();
        } catch (MediaException e) {
            sendError(this, p, e);
        }
    }

    /**
     * Opens, realizes and prefetches the stream, shows it and starts it; then keeps the position and
     * duration fields up to date until the stream is closed.
     */
    public static void openAndStart(MediaPlayerWrapper s) {
        Player p = null;
        try {
            p = Manager.createPlayer(s.url);
            p.addPlayerListener(s.listener);
            // The player is published and closed checked under the lock deallocate and release
            // use: a release before this block leaves closed set and the player is closed here;
            // one after it finds the player to close.
            synchronized (s) {
                s.player = p;
                if (s.closed) {
                    closeQuietly(p);
                    return;
                }
            }
            p.realize();
            // null when the media has no video; every use of video checks for it.
            s.video = (VideoControl) p.getControl("VideoControl");
            if (s.video != null) {
                s.video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MiniTubeApp.getInstance().canvas);
                // The video starts hidden; setDisplayVisible or the device's acquire shows it.
                s.video.setVisible(false);
            }
            p.prefetch();
            // The device takes this stream's volume control first, so setVolume can put the stored
            // level and mute on it.
            s.device.setVolumeControl((VolumeControl) p.getControl("VolumeControl"));
            s.volume.setVolume(s.volume.volumeLevel);
            applyDisplay(s);
            // Realizing and prefetching can take long, so closed is checked again before starting.
            synchronized (s) {
                if (s.closed) {
                    closeQuietly(p);
                    return;
                }
            }
            // A pause during opening leaves the stream prefetched but not started.
            if (!s.volume.paused) {
                p.start();
            }
        } catch (Exception e) {
            // p is still null when createPlayer itself threw, and the listener gets that null
            // player.
            sendError(s, p, e);
            return;
        }
        // Polls every 200 ms until closed; an unknown duration (negative, as Player.TIME_UNKNOWN)
        // is kept as 0.
        while (!s.closed && p.getState() != Player.CLOSED) {
            long d = p.getDuration();
            s.duration = d > 0L ? d : 0L;
            s.positionMicros = p.getMediaTime();
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Pauses the stream.
     */
    public static void pauseStream(MediaPlayerWrapper s) {
        Player p = s.player;
        // Only a started player is stopped; any other state is left alone.
        if (p != null && p.getState() == Player.STARTED) {
            s.stop();
        }
    }

    /**
     * Tears the released stream down.
     */
    public static void closeStream(MediaPlayerWrapper s) {
        s.setDisplayVisible(false);
        closeQuietly(s.player);
    }

    /**
     * Applies the display bounds and mode: level 5 is the rotated full screen.
     */
    public static void applyDisplay(MediaPlayerWrapper s) {
        VideoControl v = s.video;
        if (v == null) {
            return;
        }
        try {
            v.setDisplayLocation(s.x, s.y);
            v.setDisplaySize(s.w, s.h);
            v.setDisplayFullScreen(s.level == 5);
        } catch (MediaException e) {
            sendError(s, s.player, e);
        }
    }

    /**
     * Moves the stream by offset microseconds: stop, set the media time, start again.
     */
    public static void seek(MediaPlayerWrapper s, long offset) {
        Player p = s.player;
        if (p == null) {
            return;
        }
        // Clamped to 0..duration: position 5,000,000 with offset -10,000,000 gives 0, and while
        // the duration is still 0 every seek goes to 0.
        long time = s.positionMicros + offset;
        if (time > s.duration) {
            time = s.duration;
        }
        if (time < 0L) {
            time = 0L;
        }
        try {
            // The listener hears StopForNudge before the stop this causes, so it can treat that
            // stop as part of the seek.
            s.listener.playerUpdate(p, "StopForNudge", null);
            p.stop();
            // setMediaTime returns the time actually set, which may differ from the one asked, so
            // that one is kept and reported.
            time = p.setMediaTime(time);
            s.positionMicros = time;
            s.listener.playerUpdate(p, "SetMediaTime", new Long(time));
            s.listener.playerUpdate(p, "ResumeAfterNudge", null);
            p.start();
        } catch (MediaException e) {
            sendError(s, p, e);
        }
    }

    private static void sendError(MediaPlayerWrapper s, Player p, Exception e) {
        String message = e.getMessage();
        // Some exceptions carry no message; toString at least names the class.
        if (message == null) {
            message = e.toString();
        }
        s.listener.playerUpdate(p, "PlayWidgetError", message);
    }

    private static void closeQuietly(Player p) {
        if (p != null) {
            p.close();
        }
    }

    // ---- volume object ----

    public final void setVolume(int level) {
        // Held to 0..100: a step up from 100 asks for 120 and gets 100.
        if (level < 0) {
            level = 0;
        }
        if (level > 100) {
            level = 100;
        }
        this.volumeLevel = level;
        // The desired level is reported even when no volume control exists yet.
        this.listener.playerUpdate(null, "PlayWidgetDesVolChange", new Integer(level));
        applyVolume();
    }

    public final int stepVolume(boolean louder) {
        // Neither set nor clamped here: 100 gives 120 and 0 gives -20.
        return this.volumeLevel + (louder ? VOLUME_STEP : -VOLUME_STEP);
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final void mute() {
        setMuted(true);
    }

    public final void unmute() {
        setMuted(false);
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        this.listener.playerUpdate(null, "DesMuteChange", new Boolean(muted));
        applyVolume();
    }

    /**
     * The user paused: a stream still opening is not started.
     */
    public final void pause() {
        this.paused = true;
    }

    public final void reset() {
        this.paused = false;
    }

    /**
     * Puts the desired level and mute on the device's volume control.
     */
    private void applyVolume() {
        VolumeControl v = this.device != null ? this.device.volumeControl : null;
        // With no device or no control yet the level and mute are only stored; openAndStart puts
        // them on the control once it has one.
        if (v == null) {
            return;
        }
        v.setLevel(this.volumeLevel);
        // MuteChange is sent only when the control's state really changes, unlike DesMuteChange,
        // which every setMuted sends.
        if (v.isMuted() != this.muted) {
            v.setMute(this.muted);
            this.listener.playerUpdate(null, "MuteChange", new Boolean(this.muted));
        }
    }

    // ---- device object ----

    public final void close() {
        this.stream = null;
    }

    public final void setVolumeControl(VolumeControl volumeControl) {
        this.volumeControl = volumeControl;
    }

    public final void acquire() {
        if (this.stream != null) {
            this.stream.setDisplayVisible(true);
        }
    }

    public final void release() {
        if (this.stream != null) {
            this.stream.setDisplayVisible(false);
        }
    }

    public final void refresh() {
        if (this.stream != null) {
            applyDisplay(this.stream);
        }
    }

    // ---- scroll model ----

    /**
     * Returns true when the view size changed.
     */
    public final boolean setViewSize(int width, int height) {
        // An unchanged size returns false without clamping.
        if (this.viewport.width == width && this.viewport.height == height) {
            return false;
        }
        this.viewport.width = width;
        this.viewport.height = height;
        clamp();
        return true;
    }

    public final void setContentBounds(int x, int y, int width, int height) {
        this.content.set(x, y, width, height);
        clamp();
    }

    /**
     * Keeps the viewport inside the content; content smaller than the view sits at its top left.
     */
    private void clamp() {
        Rect v = this.viewport;
        Rect c = this.content;
        // max is applied last, so content smaller than the view wins: content x 0 width 100 with
        // view width 240 gives min -140, then max 0.
        v.x = Math.max(c.x, Math.min(v.x, c.getRight() - v.width));
        v.y = Math.max(c.y, Math.min(v.y, c.getBottom() - v.height));
    }

    /**
     * The rect lies wholly inside the viewport.
     */
    public final boolean isVisible(Rect r) {
        Rect v = this.viewport;
        return r.x >= v.x && r.y >= v.y && r.getRight() <= v.getRight() && r.getBottom() <= v.getBottom();
    }

    public final boolean intersects(int x, int y, int width, int height) {
        Rect v = this.viewport;
        return x < v.getRight() && y < v.getBottom() && x + width > v.x && y + height > v.y;
    }

    /**
     * The least scroll that brings the rect into view; a rect larger than the view keeps its top left.
     */
    public final void scrollToRect(Rect r) {
        Rect v = this.viewport;
        // The far edge is brought in first and the near edge last, so for a rect larger than the
        // view the near edge wins.
        if (r.getRight() > v.getRight()) {
            v.x = r.getRight() - v.width;
        }
        if (r.x < v.x) {
            v.x = r.x;
        }
        if (r.getBottom() > v.getBottom()) {
            v.y = r.getBottom() - v.height;
        }
        if (r.y < v.y) {
            v.y = r.y;
        }
        clamp();
    }

    public final boolean isAtLimit(int dir) {
        Rect v = this.viewport;
        Rect c = this.content;
        if (dir == this.up) {
            return v.y <= c.y;
        }
        if (dir == this.down) {
            return v.getBottom() >= c.getBottom();
        }
        if (dir == this.left) {
            return v.x <= c.x;
        }
        if (dir == this.right) {
            return v.getRight() >= c.getRight();
        }
        // An unknown direction counts as already at the limit; isInViewToward returns false for
        // it.
        return true;
    }

    /**
     * The rect still reaches past the viewport edge on the dir side.
     */
    public final boolean isInViewToward(Rect r, int dir) {
        Rect v = this.viewport;
        if (dir == this.up) {
            return r.y < v.y;
        }
        if (dir == this.down) {
            return r.getBottom() > v.getBottom();
        }
        if (dir == this.left) {
            return r.x < v.x;
        }
        if (dir == this.right) {
            return r.getRight() > v.getRight();
        }
        return false;
    }

    /**
     * Scrolls in dir until the far side of the rect is in view, but by no more than one view.
     */
    public final void scrollToward(int dir, Rect r) {
        Rect v = this.viewport;
        if (dir == this.up) {
            // The move is the distance to the rect's edge, capped at one view: view y 300 height
            // 200 with rect y 0 moves 200, to 100.
            v.y -= Math.min(v.y - r.y, v.height);
        } else if (dir == this.down) {
            v.y += Math.min(r.getBottom() - v.getBottom(), v.height);
        } else if (dir == this.left) {
            v.x -= Math.min(v.x - r.x, v.width);
        } else if (dir == this.right) {
            v.x += Math.min(r.getRight() - v.getRight(), v.width);
        }
        clamp();
    }

    /**
     * Scrolls a quarter of the view in dir.
     */
    public final void scrollStep(int dir) {
        Rect v = this.viewport;
        if (dir == this.up) {
            // A quarter of the view: height 200 scrolls 50, then clamp keeps it inside the
            // content.
            v.y -= v.height / 4;
        } else if (dir == this.down) {
            v.y += v.height / 4;
        } else if (dir == this.left) {
            v.x -= v.width / 4;
        } else if (dir == this.right) {
            v.x += v.width / 4;
        }
        clamp();
    }

    // ---- cookie state ----

    public static Object getLock() {
        return cookieLock;
    }

    public static void setCookie(MediaPlayerWrapper state, long cookie) {
        state.cookie = cookie;
    }

    public static void setCookieExpired(MediaPlayerWrapper state, boolean expired) {
        state.cookieExpired = expired;
    }

    public static void setRequestInProgress(MediaPlayerWrapper state, boolean inProgress) {
        state.requestInProgress = inProgress;
    }

    /**
     * Wakes the threads waiting for a cookie; call while holding getLock().
     */
    public static void notifyWaiting(MediaPlayerWrapper state) {
        // notifyAll throws IllegalMonitorStateException unless the calling thread holds
        // cookieLock.
        cookieLock.notifyAll();
    }
}
