/*
 * Holds static byte-input helpers. decodeUtf8 builds a String from a range of UTF-8 bytes,
 * readFully fills an array of a given size from a stream, and readBytes collects a stream up to
 * its end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and UTF-8 helpers: read a stream fully or a fixed number of bytes, and turn UTF-8 bytes
 * into a String.
 */
public final class IoUtil
{
    /**
     * Decodes UTF-8. A malformed sequence becomes U+FFFD when lenient, otherwise it throws
     * IllegalArgumentException.
     */
    public static String decodeUtf8(byte[] data, int off, int len, boolean lenient)
    {
        StringBuffer text = new StringBuffer(len);
        int end = off + len;
        int i = off;
        while (i < end) {
            int b = data[i++] & 0xFF;
            int extra;
            int c;
            // The lead byte sets how many continuation bytes follow and gives the first payload
            // bits; a stray continuation byte or a byte of 0xF8 or above gets extra -1, so it is
            // always malformed.
            if (b < 0x80) {
                text.append((char) b);
                continue;
            } else if ((b & 0xE0) == 0xC0) {
                extra = 1;
                c = b & 0x1F;
            } else if ((b & 0xF0) == 0xE0) {
                extra = 2;
                c = b & 0x0F;
            } else if ((b & 0xF8) == 0xF0) {
                extra = 3;
                c = b & 0x07;
            } else {
                extra = -1;
                c = 0;
            }
            // Each continuation byte adds six bits: E2 82 AC gives 0x02, then 0x82, then 0x20AC. A
            // missing continuation byte ends the loop without being consumed, so it is decoded
            // again as the next character's lead.
            while (extra > 0 && i < end && (data[i] & 0xC0) == 0x80) {
                c = (c << 6) | (data[i++] & 0x3F);
                extra--;
            }
            if (extra != 0) {
                if (!lenient) {
                    throw new IllegalArgumentException("Malformed UTF-8 at " + (i - 1));
                }
                text.append('\uFFFD');
            } else if (c >= 0x10000) {
                // A code point above U+FFFF becomes a surrogate pair: 0x1F600 minus 0x10000 is
                // 0xF600, which gives 0xD83D and 0xDE00.
                c -= 0x10000;
                text.append((char) (0xD800 + (c >> 10)));
                text.append((char) (0xDC00 + (c & 0x3FF)));
            } else {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    /**
     * Reads exactly length bytes.
     */
    public static byte[] readFully(InputStream in, int length) throws IOException
    {
        byte[] data = new byte[length];
        int read = 0;
        // read may return fewer bytes than asked, so the loop keeps going; the stream ending
        // before length bytes throws EOFException.
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] readBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
