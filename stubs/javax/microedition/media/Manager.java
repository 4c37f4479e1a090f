package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for the phone's MMAPI Manager. MicroEmulator's own Manager returns no player for a URL, so
 * this one, placed ahead of it on the class path, hands out the stand-in video device (StreamPlayer).
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    /**
     * A player for an http, https or rtsp stream or a file:/// on the phone; it is only opened when it is realized.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String lower = locator.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("rtsp://")
                && !lower.startsWith("file:///")) {
            throw new MediaException("Unsupported protocol: " + locator);
        }
        return new StreamPlayer(locator);
    }
}
