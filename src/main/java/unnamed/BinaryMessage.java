/*
 * Holds field values keyed by tag number and serialises them in the protocol-buffer wire format
 * that the MessageSchema describes. Setters store values by tag, and a field flagged REPEATED
 * collects its values in a Vector. Getters return the first stored value or the schema default.
 * writeTo emits fields in the schema's tag order. readFrom decodes a stream into the table, and
 * nested messages and groups are built with the schema that the parent's default for that tag
 * holds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Protocol-buffer message whose fields are described by a MessageSchema; it reads and writes the
 * standard wire format. Integers are kept as Long, strings as String or raw bytes.
 */
public class BinaryMessage {

    private final MessageSchema type;
    /**
     * Keys are Integer tags. Values are Long, String, byte[], BinaryMessage or a Vector of these
     * for repeated fields.
     */
    private final Hashtable values = new Hashtable();

    public BinaryMessage(MessageSchema type) {
        this.type = type;
    }

    private void setValue(int tag, Object value) {
        Integer key = new Integer(tag);
        // A null value clears the field, including every element of a repeated list.
        if (value == null) {
            values.remove(key);
        } else if ((type.getCell(tag) & MessageSchema.REPEATED) != 0) {
            Vector list = (Vector) values.get(key);
            if (list == null) {
                list = new Vector();
                values.put(key, list);
            }
            list.addElement(value);
        } else {
            values.put(key, value);
        }
    }

    private Object getValue(int tag) {
        Object value = values.get(new Integer(tag));
        if (value instanceof Vector) {
            Vector list = (Vector) value;
            // For a repeated field only the first element is read, and an empty list falls back to
            // the default.
            value = list.isEmpty() ? null : list.elementAt(0);
        }
        return value != null ? value : type.getDefault(tag);
    }

    public void setString(int tag, String value) {
        setValue(tag, value);
    }

    public void setMessage(int tag, BinaryMessage value) {
        setValue(tag, value);
    }

    public void setInt(int tag, int value) {
        setValue(tag, new Long(value));
    }

    public int getInt(int tag) {
        Object value = getValue(tag);
        // The long is narrowed to int, so values outside the int range lose their high bits.
        return value != null ? (int) ((Long) value).longValue() : 0;
    }

    public String getString(int tag) {
        Object value = getValue(tag);
        // Strings decoded from the wire stay as raw bytes until read, then are decoded as UTF-8,
        // falling back to the platform charset if that encoding is unsupported.
        if (value instanceof byte[]) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (IOException e) {
                return new String((byte[]) value);
            }
        }
        return (String) value;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Following type.tags makes the output order independent of Hashtable iteration order, and
        // tags absent from the schema are never written.
        for (int i = 0; i < type.tags.size(); i++) {
            int tag = ((Integer) type.tags.elementAt(i)).intValue();
            Object value = values.get(new Integer(tag));
            if (value instanceof Vector) {
                Vector list = (Vector) value;
                for (int j = 0; j < list.size(); j++) {
                    writeField(out, tag, list.elementAt(j));
                }
            } else if (value != null) {
                writeField(out, tag, value);
            }
        }
    }

    private void writeField(OutputStream out, int tag, Object value) throws IOException {
        int fieldType = type.getCell(tag) & 0xff;
        switch (fieldType) {
        case MessageSchema.TYPE_INT64:
        case MessageSchema.TYPE_UINT64:
        case MessageSchema.TYPE_INT32:
            // Wire type 0 (varint). For example tag 1 gives key byte 0x08, and a negative int
            // becomes a ten-byte varint because the shift below is unsigned.
            writeVarint(out, (tag << 3) | 0);
            writeVarint(out, ((Long) value).longValue());
            break;
        case MessageSchema.TYPE_GROUP:
            // A group is framed by start (3) and end (4) keys of the same tag instead of a length
            // prefix.
            writeVarint(out, (tag << 3) | 3);
            ((BinaryMessage) value).writeTo(out);
            writeVarint(out, (tag << 3) | 4);
            break;
        default:
            byte[] data;
            if (value instanceof BinaryMessage) {
                // A nested message is serialised first so its byte length can prefix it.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ((BinaryMessage) value).writeTo(buffer);
                data = buffer.toByteArray();
            } else if (value instanceof String) {
                data = ((String) value).getBytes("UTF-8");
            } else {
                data = (byte[]) value;
            }
            // Wire type 2 (length-delimited). For example tag 3 gives key 26, then the length,
            // then the bytes.
            writeVarint(out, (tag << 3) | 2);
            writeVarint(out, data.length);
            out.write(data);
        }
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        // Seven bits per byte, lowest first, with the high bit marking more to come. For example
        // 300 is written as 0xAC 0x02.
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    /**
     * Reads a varint; at the end of the stream it returns -1 when eofAllowed, otherwise throws.
     */
    private static long readVarint(InputStream in, boolean eofAllowed) throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                // End of stream is only a clean finish before the first byte of a key. A varint
                // cut off mid-way always throws.
                if (eofAllowed && shift == 0) {
                    return -1;
                }
                throw new IOException("Unexpected end of message");
            }
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Malformed varint");
    }

    public void readFrom(InputStream in) throws IOException {
        readFields(in, -1);
    }

    /**
     * Reads fields until the end of the stream, or until the end-group tag of endTag.
     */
    private void readFields(InputStream in, int endTag) throws IOException {
        while (true) {
            // An end-of-stream key is allowed only at top level (endTag -1). Inside a group the
            // stream must reach the group's end tag.
            long key = readVarint(in, endTag < 0);
            if (key < 0) {
                return;
            }
            int tag = (int) (key >>> 3);
            int wireType = (int) (key & 7);
            // An end-group key closes only the group being read. At top level, or with another
            // tag, it is an error.
            if (wireType == 4) {
                if (tag == endTag) {
                    return;
                }
                throw new IOException("Unexpected end group");
            }
            // A tag unknown to the schema is expected to give type 0 here. Its bytes are still
            // consumed so parsing stays aligned, and then the value is dropped below.
            int fieldType = type.getCell(tag) & 0xff;
            Object value;
            switch (wireType) {
            case 0:
                value = new Long(readVarint(in, false));
                break;
            case 1:
                value = new Long(readFixed(in, 8));
                break;
            case 5:
                value = new Long(readFixed(in, 4));
                break;
            case 2: {
                int length = (int) readVarint(in, false);
                byte[] data = new byte[length];
                for (int read = 0; read < length;) {
                    int count = in.read(data, read, length - read);
                    if (count < 0) {
                        throw new IOException("Unexpected end of message");
                    }
                    read += count;
                }
                if (fieldType == MessageSchema.TYPE_MESSAGE) {
                    // For message fields the schema default is the nested MessageSchema.
                    BinaryMessage message = new BinaryMessage((MessageSchema) type.getDefault(tag));
                    message.readFrom(new ByteArrayInputStream(data));
                    value = message;
                } else {
                    value = data;
                }
                break;
            }
            case 3: {
                MessageSchema groupType = fieldType == MessageSchema.TYPE_GROUP
                        ? (MessageSchema) type.getDefault(tag) : new MessageSchema();
                BinaryMessage group = new BinaryMessage(groupType);
                group.readFields(in, tag);
                value = group;
                break;
            }
            default:
                throw new IOException("Unknown wire type " + wireType);
            }
            if (fieldType != 0) {
                setValue(tag, value);
            }
        }
    }

    private static long readFixed(InputStream in, int size) throws IOException {
        long result = 0;
        for (int i = 0; i < size; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Unexpected end of message");
            }
            // Fixed-width fields are little-endian. For example bytes 01 00 00 00 give 1.
            result |= (long) b << (8 * i);
        }
        return result;
    }
}
