/*
 * Exposes a byte array as a character Reader. The bytes are decoded through IoUtil.decodeUtf8 on
 * the first read, and later reads hand out slices of the decoded chars until they run out.
 */
package unnamed;

import java.io.Reader;

/** Reader over the characters decoded from a byte array. */
public final class ByteDecodingReader extends Reader {

    private byte[] data;
    private char[] chars;
    private int position;

    public final void close() {

    }

    public final int read(char[] cbuf, int off, int len) {
        if (chars == null) {
            // Decoding waits until the first read, and the result is kept in chars, so later reads
            // only copy.
            String dataString = IoUtil.decodeUtf8(data, 0, data.length, true);
            chars = dataString.toCharArray();
        }
        // Clamps the count to the chars left; once position reaches the end, len is 0 or less and
        // read returns -1.
        len = Math.min(chars.length - position, len);
        if (len > 0) {
            System.arraycopy(chars, position, cbuf, off, len);
            position += len;
            return len;
        }
        return -1;
    }

    public ByteDecodingReader(byte[] data) {
        this.data = data;
        position = 0;
    }
}
