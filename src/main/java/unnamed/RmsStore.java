/*
 * Keeps string pairs in a Hashtable and persists them as one serialized record. open reads the
 * record into the table; get, put and remove touch only the table; commit writes the whole table
 * back. open must run before commit, since it sets the store name that commit reopens. Each method
 * is synchronized on the instance, so a commit never sees the table half changed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * String key/value pairs kept in one record of an RMS record store; open loads them all, commit
 * writes them all back.
 */
public final class RmsStore
{
    private final Hashtable values = new Hashtable();
    private String name;

    public synchronized void open(String name) throws IOException, RecordStoreException
    {
        this.name = name;
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // A fresh store has no records. open never clears the table, so entries already put
            // stay unless a loaded key replaces them.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    values.put(key, in.readUTF());
                }
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public synchronized void commit() throws IOException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: an int count, then that many UTF key and value pairs. open reads them
        // back in the same order.
        out.writeInt(values.size());
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) values.get(key));
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Record 1 is the first record added to a fresh store, so later commits overwrite it
            // in place.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public synchronized String get(String key)
    {
        return (String) values.get(key);
    }

    public synchronized void put(String key, String value)
    {
        values.put(key, value);
    }

    public synchronized void remove(String key)
    {
        values.remove(key);
    }
}
