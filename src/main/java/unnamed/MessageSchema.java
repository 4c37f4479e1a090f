package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Schema of a protocol-buffer message: for each field tag its modifier and type code and its
 * default value (or, for message and group fields, the schema of the nested message).
 */
public final class MessageSchema {

    /**
     * A flag bit ORed onto a type code in optsAndType: REPEATED | TYPE_INT32 is 0x400 + 21 = 1045.
     */
    public static final int REPEATED = 0x400;

    public static final int TYPE_INT64 = 19;
    public static final int TYPE_UINT64 = 20;
    public static final int TYPE_INT32 = 21;
    public static final int TYPE_DATA = 25;
    public static final int TYPE_GROUP = 26;
    public static final int TYPE_MESSAGE = 27;

    /**
     * Tags in the order the cells were added, which is also the order they are written.
     */
    public final Vector tags = new Vector();
    private final Hashtable types = new Hashtable();
    private final Hashtable defaults = new Hashtable();

    public MessageSchema() {
        this(null);
    }

    /**
     * The name only labels a group type; it is not written.
     */
    public MessageSchema(String name) {
    }

    public MessageSchema setCell(int optsAndType, int tag, Object defaultValue) {
        Integer key = new Integer(tag);
        // Setting a tag again keeps its first place in tags, and so in write order; only its type
        // and default change.
        if (!types.containsKey(key)) {
            tags.addElement(key);
        }
        types.put(key, new Integer(optsAndType));
        // A null default drops any earlier one, so getDefault then returns null.
        if (defaultValue != null) {
            defaults.put(key, defaultValue);
        } else {
            defaults.remove(key);
        }
        return this;
    }

    /**
     * The modifier and type code of a tag, or 0 for an unknown tag.
     */
    public int getCell(int tag) {
        Integer type = (Integer) types.get(new Integer(tag));
        // 0 is none of the type codes and lacks the REPEATED bit, so it marks the tag as unknown.
        return type != null ? type.intValue() : 0;
    }

    public Object getDefault(int tag) {
        return defaults.get(new Integer(tag));
    }
}
