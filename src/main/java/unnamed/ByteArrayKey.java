/*
 * Wraps a byte array so that equality and hashing go by its contents, letting arrays act as hash
 * keys. The array is stored by reference, so changing it afterwards changes the hash.
 */
package unnamed;

public final class ByteArrayKey {
    public byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public final boolean equals(Object obj) {
        ByteArrayKey other = (ByteArrayKey) obj;
        if (bytes.length != other.bytes.length)
            return false;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != other.bytes[i])
                return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are added as signed values, so {1, 2} hashes to 31*1+2 = 33 and a 0xFF byte
            // adds -1.
            hash = 31 * hash + bytes[i];
        }
        return hash;
    }
}
