package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request body written by HttpRequest after the Content-Type and Content-Length headers.
 */
public interface RequestBody {

    String getContentType();

    /**
     * Sent as Content-Length, so it must match the number of bytes writeTo writes.
     */
    int getContentLength() throws IOException;

    int writeTo(OutputStream out) throws IOException;
}
