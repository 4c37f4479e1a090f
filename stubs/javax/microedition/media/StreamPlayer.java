/*
 * Imitates a JSR-135 player that decodes and shows nothing. Media time, in microseconds, comes
 * only from the clock thread, which runs up to the duration found at realize and then posts
 * END_OF_MEDIA. State changes and listener events go through one lock, and a separate dispatcher
 * thread delivers the events.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.io.file.FileConnection;

/**
 * Stand-in for the phone's video device (a JSR-135 player with video and volume controls). It draws no
 * picture: realizing fetches the stream URL over plain HTTP (rtsp:// is read as http://) and takes the
 * duration from a body such as "duration=30000" (milliseconds), or opens a file:/// URL through the
 * phone's file system and takes it from the file's movie header (mvhd); started, it runs a clock up to that
 * duration and sends the usual PlayerListener events on its own event thread.
 */
final class StreamPlayer implements Player, VideoControl, VolumeControl, Runnable {

    private final String locator;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private volatile int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Media time at the last start or seek, and the wall clock at the last start (0 while stopped). */
    private long baseTime;
    private long startedAt;
    private Thread clock;
    private Thread dispatcher;
    private int level = 100;
    private boolean muted;
    private boolean visible;
    private int displayWidth;
    private int displayHeight;

    StreamPlayer(String locator) {
        this.locator = locator;
    }

    // ---- Player ----

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state != UNREALIZED) {
            return;
        }
        duration = locator.toLowerCase().startsWith("file://") ? fileDuration(locator) : fetchDuration(locator);
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (baseTime >= duration) {
            baseTime = 0L;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        clock = new Thread(this);
        clock.start();
        post(PlayerListener.STARTED, new Long(baseTime));
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) {
            return;
        }
        halt();
        post(PlayerListener.STOPPED, new Long(baseTime));
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            halt();
            post(PlayerListener.STOPPED, new Long(baseTime));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            halt();
        }
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is unrealized");
        }
        if (now < 0L) {
            now = 0L;
        }
        if (now > duration) {
            now = duration;
        }
        baseTime = now;
        if (state == STARTED) {
            startedAt = System.currentTimeMillis();
        }
        return now;
    }

    public synchronized long getMediaTime() {
        if (state == UNREALIZED || state == CLOSED) {
            return TIME_UNKNOWN;
        }
        if (state != STARTED) {
            return baseTime;
        }
        long now = baseTime + (System.currentTimeMillis() - startedAt) * 1000L;
        return now < duration ? now : duration;
    }

    public int getState() {
        return state;
    }

    public synchronized long getDuration() {
        return duration;
    }

    /**
     * Always reports video/3gpp, whatever the locator holds, whereas a real player reports the
     * type of the media it opened.
     */
    public String getContentType() {
        return "video/3gpp";
    }

    /**
     * The count is ignored in this stub, so playback always ends after one pass, unlike a real
     * JSR-135 player, which repeats the media that many times and rejects a count of zero.
     */
    public void setLoopCount(int count) {
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this, this };
    }

    public Control getControl(String type) {
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)
                || "GUIControl".equals(type)) {
            return this;
        }
        if ("VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type)) {
            return this;
        }
        return null;
    }

    // ---- VideoControl ----

    public Object initDisplayMode(int mode, Object arg) {
        // The arg is not checked here, while a real VideoControl requires a Canvas for
        // USE_DIRECT_VIDEO and throws IllegalStateException if a display mode was already set.
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO is supported");
        }
        return null;
    }

    /**
     * The location is ignored in this stub, whereas a real VideoControl moves the video within its
     * canvas.
     */
    public void setDisplayLocation(int x, int y) {
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        if (width != displayWidth || height != displayHeight) {
            displayWidth = width;
            displayHeight = height;
            post("sizeChanged", this);
        }
    }

    /**
     * Full-screen mode is ignored here, whereas a real VideoControl scales the video to fill the
     * display.
     */
    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    /**
     * Only records the flag, since nothing is drawn, unlike a real VideoControl, which shows or
     * hides the video.
     */
    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }

    public synchronized int getDisplayWidth() {
        return displayWidth;
    }

    public synchronized int getDisplayHeight() {
        return displayHeight;
    }

    // ---- VolumeControl ----

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int newLevel) {
        if (newLevel < 0) {
            newLevel = 0;
        }
        if (newLevel > 100) {
            newLevel = 100;
        }
        if (newLevel != level) {
            level = newLevel;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    // ---- clock and events ----

    /**
     * The clock: waits until the end of the media unless stopped, closed or moved by a seek.
     */
    public void run() {
        synchronized (this) {
            while (state == STARTED && clock == Thread.currentThread()) {
                long left = (duration - getMediaTime()) / 1000L;
                if (left <= 0L) {
                    baseTime = duration;
                    state = PREFETCHED;
                    clock = null;
                    post(PlayerListener.END_OF_MEDIA, new Long(duration));
                    return;
                }
                try {
                    wait(Math.min(left, 250L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Stops the clock and keeps the media time reached. */
    private void halt() {
        baseTime = getMediaTime();
        state = PREFETCHED;
        clock = null;
        notifyAll();
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    /** Queues an event; listeners hear it on the event thread, in order. */
    private synchronized void post(final String event, final Object data) {
        events.addElement(new Object[] { event, data });
        if (dispatcher == null) {
            dispatcher = new Thread() {
                public void run() {
                    dispatch();
                }
            };
            dispatcher.start();
        }
    }

    private void dispatch() {
        while (true) {
            Object[] item;
            PlayerListener[] targets;
            synchronized (this) {
                if (events.isEmpty()) {
                    dispatcher = null;
                    return;
                }
                item = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                targets = new PlayerListener[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i].playerUpdate(this, (String) item[0], item[1]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the stream and reads its duration in microseconds.
     */
    private static long fetchDuration(String locator) throws MediaException {
        String url = locator;
        if (url.toLowerCase().startsWith("rtsp://")) {
            url = "http://" + url.substring("rtsp://".length());
        }
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new MediaException("Cannot open stream: HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1 && out.size() < 4096) {
                out.write(buffer, 0, n);
            }
            in.close();
            body = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new MediaException("Unable to connect: " + e.getMessage());
        }
        int at = body.indexOf("duration=");
        if (at == -1) {
            throw new MediaException("Unsupported media: no duration");
        }
        int start = at + "duration=".length();
        int end = start;
        while (end < body.length() && Character.isDigit(body.charAt(end))) {
            end++;
        }
        try {
            return Long.parseLong(body.substring(start, end)) * 1000L;
        } catch (NumberFormatException e) {
            throw new MediaException("Unsupported media: bad duration");
        }
    }

    /**
     * Reads a 3GP/MP4 file's duration in microseconds from its movie header: walks the boxes, into moov, to mvhd.
     */
    private static long fileDuration(String locator) throws MediaException {
        try {
            FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
            DataInputStream in = file.openDataInputStream();
            try {
                while (true) {
                    long size = in.readInt() & 0xffffffffL;
                    byte[] type = new byte[4];
                    in.readFully(type);
                    String name = new String(type, "ISO-8859-1");
                    long header = 8L;
                    if (size == 1L) {
                        size = in.readLong();
                        header = 16L;
                    }
                    if (name.equals("mvhd")) {
                        int version = in.readUnsignedByte();
                        in.skipBytes(version == 1 ? 19 : 11);
                        long scale = in.readInt() & 0xffffffffL;
                        long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                        if (scale == 0L) {
                            break;
                        }
                        return length * 1000000L / scale;
                    }
                    if (size < header) {
                        break;
                    }
                    long left = name.equals("moov") ? 0L : size - header;
                    while (left > 0L) {
                        long skipped = in.skip(left);
                        if (skipped <= 0L) {
                            if (in.read() == -1) {
                                throw new EOFException();
                            }
                            skipped = 1L;
                        }
                        left -= skipped;
                    }
                }
            } catch (EOFException e) {
                // the boxes ended without a movie header
            } finally {
                in.close();
                file.close();
            }
        } catch (IOException e) {
            throw new MediaException("Cannot open file: " + e.getMessage());
        }
        throw new MediaException("Unsupported media: no movie header");
    }
}
