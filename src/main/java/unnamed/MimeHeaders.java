package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes header sections of the proxied request block as UTF name/value pairs.
 */
public final class MimeHeaders {

    private MimeHeaders() {
    }

    /**
     * Writes the Content-Type header; the caller ends the section.
     */
    public static void writeHeader(DataOutputStream out, String contentType) throws IOException {
        out.writeUTF("Content-Type");
        out.writeUTF(contentType);
    }

    /**
     * Writes each header, then the Content-Type when given, and ends the section with an empty
     * name.
     */
    public static void writeHeader(DataOutputStream out, Hashtable headers, String contentType) throws IOException {
        if (headers != null) {
            // Hashtable keys come in no fixed order, so the headers are written in no fixed order.
            for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
                String name = (String) keys.nextElement();
                out.writeUTF(name);
                // Values must be Strings; writeUTF throws UTFDataFormatException for a name or
                // value over 65535 encoded bytes.
                out.writeUTF((String) headers.get(name));
            }
        }
        if (contentType != null) {
            writeHeader(out, contentType);
        }
        // The empty name marks the end, so a header named with an empty string would end the
        // section early.
        out.writeUTF("");
    }
}
