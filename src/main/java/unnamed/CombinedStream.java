/*
 * Concatenates an array of input streams into one stream, reading each to its end before moving to
 * the next, with the current index kept in the current field. close closes every stream in the
 * array, including ones not yet reached.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads several streams one after the other, each to its end, and closes them all.
 */
public final class CombinedStream extends InputStream {

    private final InputStream[] streams;
    private int current;

    public CombinedStream(InputStream first, InputStream second) {
        this(new InputStream[] { first, second });
    }

    public CombinedStream(InputStream[] streams) {
        this.streams = streams;
    }

    public int read() throws IOException {
        while (current < streams.length) {
            int b = streams[current].read();
            if (b >= 0) {
                return b;
            }
            current++;
        }
        return -1;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returning 0 here keeps a zero-length read from being mistaken for an exhausted stream
        // and skipping ahead.
        if (length == 0) {
            return 0;
        }
        while (current < streams.length) {
            int count = streams[current].read(buffer, offset, length);
            // A count of zero or -1 moves on to the next stream, so one call never mixes bytes
            // from two streams.
            if (count > 0) {
                return count;
            }
            current++;
        }
        return -1;
    }

    public void close() throws IOException {
        for (int i = 0; i < streams.length; i++) {
            streams[i].close();
        }
    }
}
