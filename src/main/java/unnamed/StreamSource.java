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
     * Returns the number of bytes the source provides.
     *
     * @return the length in bytes
     * @throws IOException if there was an I/O error
     */
    int getLength() throws IOException;

    /**
     * Returns an input stream which provides the bytes of the source.
     *
     * @return an input stream
     * @throws IOException if there was an I/O error
     */
    InputStream openStream() throws IOException;
}
