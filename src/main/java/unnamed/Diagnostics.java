package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One class in several roles, each set up by its own constructor: static assertions, logging and
 * event reports; a bundled image; a byte-array stream source; the persistent key/bytes store; the
 * resumable upload client and its missing ranges; the network batch handler; a growable byte
 * buffer; the help text parser; and the app's request factory.
 */
public class Diagnostics implements StreamSource
{
    /**
     * The image cache, keyed by id. Every access synchronizes on the table itself.
     */
    private static Hashtable images = new Hashtable();
    private static Diagnostics messages;
    /**
     * The order must match the replacement characters "<>&\"'" used in element.
     */
    static final String[] ENTITIES = { "&lt;", "&gt;", "&amp;", "&quot;", "&apos;" };

    public Image image;
    private byte[] data;
    private int length;
    private boolean finished;
    private String name;
    private boolean create;
    private HttpConnector connector;
    private ContentPart taskRunner;
    private Diagnostics header;
    private Object lock;
    private Vector pendingList;
    private Timer scheduler;
    public int offset;
    public int remaining;
    public String parseError;
    public Vector entries;

    private Diagnostics()
    {
    }

    public Diagnostics(Image image)
    {
        this.image = image;
    }

    /**
     * A stream source over a fixed byte array.
     */
    public Diagnostics(byte[] data, boolean flag)
    {
        this.data = data;
    }

    /**
     * The key/bytes store kept in the record store called name, created if missing when create is true.
     */
    public Diagnostics(String name, boolean create)
    {
        this.name = name;
        this.create = create;
    }

    /**
     * The resumable upload client.
     */
    public Diagnostics(HttpConnector connector, ContentPart taskRunner, ServerConfig config)
    {
        this.connector = connector;
        this.taskRunner = taskRunner;
        this.lock = new Object();
        this.pendingList = new Vector();
        this.scheduler = new Timer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(2);
            out.writeUTF(config.platform);
            out.writeUTF(config.version);
            out.writeUTF(config.distributor);
            out.writeUTF(config.encodings);
            out.close();
        } catch (IOException e) {
            // writeUTF fails when a value encodes to more than 65535 bytes. Such a failure
            // surfaces here as a RuntimeException.
            throw new RuntimeException(e.toString());
        }
        // Built once, then sent unchanged before every batch and every upload body.
        this.header = new Diagnostics(bytes.toByteArray(), false);
    }

    /**
     * A byte range the server still misses.
     */
    public Diagnostics(Diagnostics client, int offset, int length)
    {
        this.offset = offset;
        // remaining starts at the full length of the range.
        this.remaining = length;
    }

    /**
     * The batch handler that sends queued requests for the connector.
     */
    public Diagnostics(HttpConnector connector)
    {
        this.connector = connector;
    }

    /**
     * A growable buffer filled by one thread and read by another.
     */
    public Diagnostics(int capacity)
    {
        // capacity is only the starting size; write grows the array as needed. This holds even
        // when capacity is 0.
        this.data = new byte[capacity];
    }

    /**
     * The help text parser; the flags are not used.
     */
    public Diagnostics(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f)
    {
    }

    /**
     * The request factory and queue of the app.
     */
    public Diagnostics(MiniTubeApp app)
    {
    }

    // Assertions: a failed check throws an AppError with the message.

    public static void check(boolean condition)
    {
        check("assertion failed", condition);
    }

    public static void check(String message, boolean condition)
    {
        if (!condition) {
            throw new AppError(message);
        }
    }

    public static void assertTrue(boolean condition)
    {
        check(condition);
    }

    public static void assertTrue(String message, boolean condition)
    {
        check(message, condition);
    }

    public static void checkNotNull(Object object)
    {
        check(object != null);
    }

    public static void checkNotNull(String message, Object object)
    {
        check(message, object != null);
    }

    public static void requireNonNull(String message, Object object)
    {
        check(message, object != null);
    }

    public static void checkNull(String message, Object object)
    {
        check(message, object == null);
    }

    public static void assertEquals(long expected, long actual)
    {
        check(expected == actual);
    }

    public static void assertEquals(String message, long expected, long actual)
    {
        check(message, expected == actual);
    }

    /**
     * CLDC has no Thread.holdsLock, so the monitor cannot be checked.
     */
    public static void checkLockHeld(String message, Object object)
    {
    }

    // Logging, kept in the ErrorLog buffer.

    public static void logError(Throwable error, String message)
    {
        ErrorLog.logError(message, error);
    }

    public static void log(String message)
    {
        // The message is wrapped in an AppError so it is logged the same way as caught errors.
        logError(new AppError(message), message);
    }

    // Usage events, sent as a log message holding one event.

    public static void logEvent(int type, int detail, int position, int value)
    {
        // -1 marks an event that belongs to no request.
        logEvent(type, detail, position, value, -1);
    }

    public static void logEvent(int type, int detail, int position, int value, int requestId)
    {
        BinaryMessage event = new BinaryMessage(EventLogSchemas.eventSchema);
        event.setInt(1, type);
        event.setInt(2, detail);
        event.setInt(3, position);
        event.setInt(4, value);
        event.setInt(5, requestId);
        BinaryMessage log = new BinaryMessage(EventLogSchemas.logSchema);
        // The field numbers must match the schemas in EventLogSchemas.
        log.setMessage(18, event);
        EventLogger.logEvent(log);
    }

    /**
     * The request type is reported as it is.
     */
    public static int describeRequestType(int requestType)
    {
        return requestType;
    }

    /**
     * A feed source is reported by its hash; an unknown source is 0.
     */
    public static int encodeSource(String source)
    {
        // Different sources can share a hash, so the value only groups events.
        return source == null ? 0 : source.hashCode();
    }

    // Player errors.

    public static synchronized Diagnostics getMessages()
    {
        if (messages == null) {
            messages = new Diagnostics();
        }
        return messages;
    }

    /**
     * Gives the message for a player error, or null to show the error as it is.
     */
    public String translate(String playerError)
    {
        // Any message containing "connect" in any case, such as "Connection refused", maps to the
        // connection error text.
        if (playerError != null && playerError.toLowerCase().indexOf("connect") >= 0) {
            return Strings.connectionError;
        }
        return null;
    }

    public static void showError(Throwable error, String message)
    {
        logError(error, message);
        App.showAlert(3, "", message);
    }

    // Images, loaded once per id from /img/<id>.png.

    public static Diagnostics loadImage(int id)
    {
        synchronized (images) {
            Integer key = new Integer(id);
            Diagnostics loaded = (Diagnostics) images.get(key);
            // A missing image is logged once and cached with a null image. Later calls neither
            // retry nor log again, and its width and height read 0.
            if (loaded == null) {
                Image image = null;
                try {
                    image = Image.createImage("/img/" + id + ".png");
                } catch (IOException e) {
                    logError(e, "Image " + id + " not found");
                }
                loaded = new Diagnostics(image);
                images.put(key, loaded);
            }
            return loaded;
        }
    }

    public int getWidth()
    {
        return this.image != null ? this.image.getWidth() : 0;
    }

    public int getHeight()
    {
        return this.image != null ? this.image.getHeight() : 0;
    }

    /**
     * A painter that draws into the (mutable) image.
     */
    public ScreenPainter getPainter()
    {
        // The image must be mutable. With no image this throws NullPointerException.
        return new ScreenPainter(this.image.getGraphics());
    }

    // Byte-array stream source: getLength gives the whole length.

    public void reset()
    {
    }

    public int getLength()
    {
        return this.data.length;
    }

    public InputStream openStream()
    {
        return new ByteArrayInputStream(this.data);
    }

    // Byte buffer.

    public synchronized void write(byte[] bytes, int count)
    {
        if (this.length + count > this.data.length) {
            // Doubles the array, or grows it to exactly what is needed if doubling is not enough.
            // With 16 bytes holding 10, writing 20 grows it to 32 and writing 30 grows it to 40.
            byte[] grown = new byte[Math.max(this.data.length * 2, this.length + count)];
            // Only the bytes written so far are copied.
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
        System.arraycopy(bytes, 0, this.data, this.length, count);
        this.length += count;
        // Wakes readers blocked in read.
        notifyAll();
    }

    public synchronized void finish()
    {
        this.finished = true;
        // Wakes blocked readers so that they see the end and return -1.
        notifyAll();
    }

    /**
     * Blocks until a byte is written or the buffer is finished; -1 at the end.
     */
    public synchronized int read()
    {
        // Loops so that a spurious wake-up or an ignored interrupt only waits again.
        while (this.offset >= this.length && !this.finished) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        // Masked to 0..255, so a stored 0xFF byte is never confused with the -1 end marker.
        return this.offset < this.length ? this.data[this.offset++] & 0xff : -1;
    }

    // Key/bytes store: each record is the key (UTF) followed by the value.

    public synchronized byte[] load(String key)
    {
        try {
            // With create false, a missing store throws. That is logged below and the result is
            // null.
            RecordStore store = RecordStore.openRecordStore(this.name, this.create);
            try {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                    // The first record whose key matches wins.
                    if (in.readUTF().equals(key)) {
                        // What is left of the record after the key is the value.
                        byte[] value = new byte[in.available()];
                        in.readFully(value);
                        return value;
                    }
                }
            } finally {
                // Closed on every path; each open must be paired with a close.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure counts as a missing key.
            logError(e, "Store load " + key);
        }
        return null;
    }

    /**
     * A null value removes the key.
     */
    public synchronized void save(String key, byte[] value)
    {
        try {
            // Unlike load, this always creates the store if it is missing.
            RecordStore store = RecordStore.openRecordStore(this.name, true);
            try {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                // Every record with this key is deleted, so at most one remains after a save.
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
                        store.deleteRecord(id);
                    }
                }
                if (value != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(key);
                    out.write(value);
                    out.close();
                    store.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            logError(e, "Store save " + key);
        }
    }

    // Resumable upload client.

    public void sendPriority(MultipartHttpRequest request)
    {
        // Index 0 puts this upload ahead of all pending ones.
        send(request, 0);
    }

    public void sendDeferred(MultipartHttpRequest request)
    {
        send(request, this.pendingList.size());
    }

    public void sendNow(MultipartHttpRequest request)
    {
        send(request, this.pendingList.size());
    }

    /**
     * Adds the upload to the pending list at the given place (responses are handed to the
     * uploads in that order) and sends its first request.
     */
    private void send(MultipartHttpRequest request, int index)
    {
        LineBreaker upload = new LineBreaker(this, request);
        synchronized (this.lock) {
            // The index is clamped, since the list may have shrunk since the caller read its size.
            this.pendingList.insertElementAt(upload, Math.min(index, this.pendingList.size()));
        }
        // The first request is sent outside the lock.
        upload.processResponses();
    }

    /**
     * Takes the upload of this request off the pending list, so the answers to its chunks are
     * no longer handled, and tells its upload task it was cancelled.
     */
    public void cancel(MultipartHttpRequest request)
    {
        synchronized (this.lock) {
            // Walks backwards so that removing an element does not skip the next one. Every upload
            // of this request is removed.
            for (int i = this.pendingList.size() - 1; i >= 0; i--) {
                if (((LineBreaker) this.pendingList.elementAt(i)).requestSpec == request) {
                    this.pendingList.removeElementAt(i);
                }
            }
        }
        // The cancel callback runs as a task, outside the lock.
        new CallbackTask(this.taskRunner, request).start();
    }

    /**
     * The server key under which an earlier run stored this upload, or null.
     */
    public String lookup(String uploadKey)
    {
        // The "upload:" prefix keeps these keys apart from other keys in the same store.
        byte[] key = this.connector.store.load("upload:" + uploadKey);
        return key != null ? new String(key) : null;
    }

    public void store(String uploadKey, String key)
    {
        this.connector.store.save("upload:" + uploadKey, key.getBytes());
    }

    public void remove(String uploadKey)
    {
        this.connector.store.save("upload:" + uploadKey, null);
    }

    /**
     * The request-stream header (version 2 and the client's platform, version, distributor and
     * accepted encodings) that comes before every batch and every upload body.
     */
    public static Diagnostics streamHeader(Diagnostics client)
    {
        return client.header;
    }

    public static Diagnostics requestQueue(Diagnostics client)
    {
        return client;
    }

    public static ContentPart taskRunner(Diagnostics client)
    {
        return client.taskRunner;
    }

    public static Timer scheduler(Diagnostics client)
    {
        return client.scheduler;
    }

    public static Object lock(Diagnostics client)
    {
        return client.lock;
    }

    public static Vector pendingList(Diagnostics client)
    {
        return client.pendingList;
    }

    /**
     * Queues an upload chunk request; its reply goes to the request's context.
     */
    public void enqueue(NetworkRequest request)
    {
        // The reply to a chunk goes to the chunk listener, not to the request's general listener.
        request.listener = request.chunkListener;
        this.connector.submit(request);
    }

    // Batch handler.

    /**
     * Posts the batch as one request stream and hands each response block to the listener of
     * the request with the same id. Requests left without a response are failed (and retried).
     */
    public void handleBatch(Object[] batch) throws IOException
    {
        HttpConnection connection = null;
        try {
            // The whole batch is buffered first so that Content-Length can be sent.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            copy(streamHeader(this.connector.transport).openStream(), out);
            for (int i = 0; i < batch.length; i++) {
                NetworkRequest request = (NetworkRequest) batch[i];
                // Ids are written as 16-bit shorts, so they wrap. For example, 65537 becomes 1.
                request.id = HttpConnector.takeNextId(this.connector) & 0xffff;
                // Each block is an int length (body length plus 2), two shorts with the id second,
                // then the body.
                out.writeInt(request.getLength() + 2);
                out.writeShort(0x8100);
                out.writeShort(request.id);
                copy(request.openStream(), out);
            }
            out.close();
            connection = this.connector.open(this.connector.config.serverUrl, true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", Integer.toString(bytes.size()));
            OutputStream body = connection.openOutputStream();
            body.write(bytes.toByteArray());
            body.close();
            // Any status but 200 fails the whole batch through the IOException handler.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Server response " + connection.getResponseCode());
            }
            DirQueue reader = new DirQueue(new DataInputStream(connection.openInputStream()));
            try {
                // Only EOFException ends this loop normally. Any other IOException fails every
                // request not yet answered.
                while (true) {
                    EncodedResponse response = reader.readResponse();
                    // A response whose id matches no request still in the batch is dropped.
                    for (int i = 0; response != null && i < batch.length; i++) {
                        NetworkRequest request = (NetworkRequest) batch[i];
                        if (request != null && request.id == response.id) {
                            // Cleared so the request is neither matched again nor failed below.
                            batch[i] = null;
                            // Buffered here, so the listener never reads the connection while
                            // this thread reads the next block.
                            response.source.fillBuffer();
                            new RequestTask(this.connector, this.connector.taskRunner, request, response).start();
                            break;
                        }
                    }
                }
            } catch (EOFException e) {
                reader.closeInput();
            }
            // Only requests still in the batch got no response.
            HttpConnector.failEach(this.connector, batch, new IOException("No response"));
        } catch (SecurityException e) {
            // Thrown, for example, when the user refuses network access.
            HttpConnector.disallowConnections(this.connector, batch);
        } catch (IOException e) {
            HttpConnector.failEach(this.connector, batch, e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] chunk = new byte[1024];
        // Stops at the end of the stream. The input is closed afterwards, while the output is left
        // open.
        for (int count; (count = in.read(chunk)) > 0;) {
            out.write(chunk, 0, count);
        }
        in.close();
    }

    // Help parser: <entry><title>..</title><text>..</text></entry> elements, with &lt; &gt; &amp;
    // &quot; &apos; in the text.

    public boolean parse(String body)
    {
        this.entries = new Vector();
        // The search resumes one past this entry's start, so the next entry is found.
        for (int start = body.indexOf("<entry>"); start >= 0; start = body.indexOf("<entry>", start + 1)) {
            int end = body.indexOf("</entry>", start);
            String title = element(body, "title", start, end);
            String text = element(body, "text", start, end);
            // One malformed entry stops the parse; entries before it stay in entries. The number
            // counts from 1, so a bad third entry reports 3.
            if (end < 0 || title == null || text == null) {
                this.parseError = "Malformed help entry " + (this.entries.size() + 1);
                return false;
            }
            ContentPart entry = new ContentPart(0);
            entry.setTitle(title);
            entry.text = text;
            this.entries.addElement(entry);
        }
        return true;
    }

    private static String element(String body, String tag, int start, int end)
    {
        int open = body.indexOf("<" + tag + ">", start);
        int close = body.indexOf("</" + tag + ">", start);
        // Both tags must lie inside this entry, which stops a tag of a later entry being used. An
        // end of -1 always fails here.
        if (open < 0 || close < open || close > end) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        // Skips the opening tag, which is the tag length plus 2 characters ("<title>" is 7).
        for (int i = open + tag.length() + 2; i < close; i++) {
            char ch = body.charAt(i);
            // An unknown entity such as "&nbsp;" is kept as written. "&amp;lt;" decodes to "&lt;",
            // not "<".
            for (int k = 0; ch == '&' && k < ENTITIES.length; k++) {
                if (body.startsWith(ENTITIES[k], i)) {
                    ch = "<>&\"'".charAt(k);
                    i += ENTITIES[k].length() - 1;
                }
            }
            text.append(ch);
        }
        return text.toString();
    }

    // Request factory and queue of the app.

    /**
     * The sign-in request for the session; command is the command that asked for it.
     */
    public MiniTubeApp createLoginRequest(UserSession session, int command)
    {
        return new MiniTubeApp(MiniTubeApp.SIGN_IN, "accounts/login", Strings.PANE_1_TITLE, new HttpRequest());
    }

    /**
     * The upload request of a local video, with the Atom entry and the file as its parts.
     */
    public MiniTubeApp createUploadRequest(UserSession session, String title, String fileUrl, String taskKey)
    {
        MiniTubeApp request = new MiniTubeApp(23, "feeds/api/users/default/uploads", title, null);
        MultipartUpload upload = new MultipartUpload();
        upload.addVideoPart(new FontFactory(fileUrl), title, session.username);
        request.body = upload;
        request.requestToken = taskKey;
        return request;
    }

    /**
     * Starts the upgrade check; the checker gets the parsed answer.
     */
    public void enqueue(UpgradeChecker checker)
    {
        HttpConnector connector = HttpConnector.getInstance();
        SkuIdentifier sku = new SkuIdentifier();
        sku.application = DeviceConfig.getProperties().getString("MIDlet-Name", "");
        sku.architecture = System.getProperty("microedition.configuration");
        sku.platform = connector.config.platform;
        sku.distributor = connector.config.distributor;
        sku.language = ContentPart.getLanguage();
        sku.version = connector.config.version;
        UpgradeCheckRequest message = new UpgradeCheckRequest(sku, checker);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            message.writeTo(bytes);
        } catch (IOException e) {
            // Writing to a memory stream gives no I/O failure; the checked exception is only
            // rethrown unchecked.
            throw new RuntimeException(e.toString());
        }
        NetworkRequest request = new CachedRequest("g:upgrade", 1, bytes.toByteArray());
        // The listener is set before submit, so a reply can never arrive before its listener.
        request.listener = message;
        connector.submit(request);
    }

    /**
     * Sends a help or country-list request through the batch; the loader gets the response.
     */
    public static void sendRequest(Object request, HelpLoader loader) throws IOException
    {
        ((NetworkRequest) request).listener = loader;
        // The listener is set just above, before submit, for the same reason.
        HttpConnector.getInstance().submit((NetworkRequest) request);
    }
}
