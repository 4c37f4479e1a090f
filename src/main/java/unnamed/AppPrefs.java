package unnamed;

import java.util.Timer;
import java.util.Vector;

/**
 * The user's preferences, kept in the RMS record store "user". Reading and writing run on a timer
 * thread; the listeners hear when the values are loaded.
 */
public final class AppPrefs
{
    private static AppPrefs instance;

    private final Timer timer = new Timer();
    private final Vector listeners = new Vector();
    private RmsStore store;

    private AppPrefs()
    {
    }

    public static synchronized AppPrefs getInstance()
    {
        if (instance == null) {
            instance = new AppPrefs();
            // The first read runs on the timer thread, so just after this call the store can still
            // be null and getters return null or -1.
            instance.timer.schedule(new RmsReadTask(instance), 0L);
        }
        return instance;
    }

    static void setStore(AppPrefs prefs, RmsStore store)
    {
        prefs.store = store;
    }

    static RmsStore getStore(AppPrefs prefs)
    {
        return prefs.store;
    }

    static Vector getListeners(AppPrefs prefs)
    {
        return prefs.listeners;
    }

    /**
     * Returns null when the key is absent or the store is not loaded.
     */
    public String getString(String key)
    {
        // Null until the read task has set the store.
        return store != null ? store.get(key) : null;
    }

    /**
     * Returns -1 when the key is absent or not a number.
     */
    public int getInt(String key)
    {
        String value = getString(key);
        try {
            return value != null ? Integer.parseInt(value) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void putString(String key, String value)
    {
        if (store != null) {
            store.put(key, value);
        }
    }

    public void putInt(String key, int value)
    {
        putString(key, String.valueOf(value));
    }

    public void remove(String key)
    {
        if (store != null) {
            store.remove(key);
        }
    }

    public void scheduleSyncTask()
    {
        // Runs on the timer thread, one task at a time with the read.
        timer.schedule(new RmsWriteTask(this), 0L);
    }

    /**
     * Each upload is kept under "upload.N." keys: its task key, file URL and resume position.
     */
    public Vector getResumableUploads()
    {
        int count = getInt("uploads");
        // A missing or non-numeric count gives -1, so no saved uploads yields null rather than an
        // empty Vector.
        if (count <= 0) {
            return null;
        }
        Vector uploads = new Vector();
        for (int i = 0; i < count; i++) {
            String prefix = "upload." + i + ".";
            ContentPart part = new ContentPart(getString(prefix + "task"), 0, getString(prefix + "key"));
            // -1 when no position was saved.
            part.resumePosition = getInt(prefix + "position");
            uploads.addElement(part);
        }
        return uploads;
    }

    public void saveResumableUploads(Vector uploads)
    {
        // Clears keys past the new size before the count is overwritten; an old count of 5 with 3
        // uploads removes indices 3 and 4.
        for (int i = uploads.size(); i < getInt("uploads"); i++) {
            remove("upload." + i + ".task");
            remove("upload." + i + ".key");
            remove("upload." + i + ".position");
        }
        putInt("uploads", uploads.size());
        for (int i = 0; i < uploads.size(); i++) {
            ContentPart part = (ContentPart) uploads.elementAt(i);
            putString("upload." + i + ".task", part.taskKey);
            putString("upload." + i + ".key", part.key);
            putInt("upload." + i + ".position", part.resumePosition);
        }
        scheduleSyncTask();
    }
}
