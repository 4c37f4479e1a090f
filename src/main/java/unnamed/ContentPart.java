package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Platform services and small records: the device key codes, the platform singleton (stores,
 * connectors, images), a named task runner, a body part of a multipart request, a help entry, a
 * playlist or subscription entry and a resumable-upload record.
 */
public class ContentPart implements Runnable {

    // Device key codes and layout flags, set at start-up.
    public static int KEY_LEFT_SOFT = -6;
    public static int KEY_RIGHT_SOFT = -7;
    // 0: no dedicated fire key; the navigation centre key arrives as the FIRE game action.
    public static int KEY_FIRE;
    public static int clearKey = -8;
    public static int backKey = -11;
    public static boolean swapSoftKeys;
    public static boolean landscapeMode;

    /**
     * Created lazily by getInstance and shared by every caller of getContext.
     */
    private static ContentPart instance;

    // Platform singleton.
    private Diagnostics store;
    private HttpConnector connector;

    // Task runner.
    private String name;
    private int priority;
    private DirQueue tasks;

    // Body part.
    private String contentType;
    private String contentId;
    private StreamSource source;
    private byte[] partHeader;

    // Help entry, playlist entry.
    public String title;
    public String text;
    public int kind;
    public Vector subscriptionTypes;
    public String feedLink;

    // Resumable-upload record.
    public String taskKey;
    public int resumePosition;
    public String key;

    private ContentPart() {
    }

    /**
     * Synchronized so that two threads racing on first use get the same instance.
     */
    public static synchronized ContentPart getInstance() {
        if (instance == null) {
            instance = new ContentPart();
        }
        return instance;
    }

    public static ContentPart getContext() {
        return getInstance();
    }

    /**
     * The persistent key to bytes store.
     */
    public synchronized Diagnostics getStore() {
        // Created on first use and reused after that, so every load and save goes through this one
        // object's locks.
        if (store == null) {
            store = new Diagnostics("store", true);
        }
        return store;
    }

    public synchronized HttpConnector getConnector() {
        if (connector == null) {
            connector = new HttpConnector();
        }
        return connector;
    }

    public HttpConnector getSecureConnector() {
        return getConnector();
    }

    public ContentPart getResources() {
        return this;
    }

    public Diagnostics createImage(int width, int height) {
        return new Diagnostics(Image.createImage(width, height));
    }

    public RmsStore getRmsStore() {
        return new RmsStore();
    }

    /**
     * The language of the device locale, "en" when unknown.
     */
    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        // A locale shorter than two characters cannot hold a language code. Otherwise "de-AT"
        // gives "de".
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    /**
     * A task runner with one worker thread of the given priority.
     */
    public ContentPart(String name, int priority) {
        this.name = name;
        this.priority = priority;
        this.tasks = new DirQueue(false, false);
    }

    public void init() {
        WorkerThread thread = new WorkerThread(name, this);
        thread.setPriority(priority);
        thread.start();
    }

    public void post(Task task) {
        tasks.push(task);
    }

    public void run() {
        while (true) {
            Task task;
            try {
                // An interrupted pop does not end the worker; the loop just waits again.
                task = (Task) tasks.pop();
            } catch (InterruptedException e) {
                continue;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public ContentPart(String contentType, byte[] data) {
        // The bytes become a stream source whose length is the whole array.
        this(contentType, new Diagnostics(data, false));
    }

    public ContentPart(String contentType, StreamSource source) {
        this.contentType = contentType;
        this.source = source;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
        // The cached header holds the Content-ID, so it must be rebuilt on next use.
        this.partHeader = null;
    }

    /**
     * The part header: Content-Type and Content-ID as UTF name/value pairs, an empty name, then
     * the data length.
     */
    private synchronized byte[] getPartHeader() throws IOException {
        // Built once and cached, so that getLength and openStream see the same header bytes.
        if (partHeader == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            MimeHeaders.writeHeader(out, contentType);
            if (contentId != null) {
                out.writeUTF("Content-ID");
                out.writeUTF(contentId);
            }
            // The empty name ends the list of name/value pairs.
            out.writeUTF("");
            // The data length is fixed into the header when it is built. Call release before a
            // change to the source should show.
            out.writeInt(source.getLength());
            out.close();
            partHeader = bytes.toByteArray();
        }
        return partHeader;
    }

    public int getLength() throws IOException {
        // For example, a 40-byte header with 1000 bytes of data gives 1040.
        return getPartHeader().length + source.getLength();
    }

    public InputStream openStream() throws IOException {
        return new CombinedStream(new ByteArrayInputStream(getPartHeader()), source.openStream());
    }

    public synchronized void release() {
        // Drops the cached header so the next use rebuilds it with the source's current length.
        partHeader = null;
        source.reset();
    }

    /**
     * A playlist (1) or subscription (2) entry.
     */
    public ContentPart(int kind) {
        this.kind = kind;
        // Starts with no subscription types; addSubscriptionType appends them in order.
        this.subscriptionTypes = new Vector();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addSubscriptionType(String term) {
        subscriptionTypes.addElement(term);
    }

    public void setFeedLink(String href) {
        this.feedLink = href;
    }

    public ContentPart(String taskKey, int resumePosition, String key) {
        this.taskKey = taskKey;
        this.resumePosition = resumePosition;
        this.key = key;
    }
}
