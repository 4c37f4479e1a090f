package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple interface to abstract away the difference between reading
 * streams of different types.
 */
public interface StreamSource {

    /**
     * Resets the source so that it can be read again from the start.
     */
    void reset();

    /**
     * Reads a single byte from the source.
     *
     * @return the next byte
     * @throws IOException if there was an I/O error
     */
    int readByte() throws IOException;

    /**
     * Returns an input stream which provides the bytes of the source.
     *
     * @return an input stream
     * @throws IOException if there was an I/O error
     */
    InputStream openStream() throws IOException;
}
