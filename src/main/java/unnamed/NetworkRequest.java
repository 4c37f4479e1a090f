package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One request block of the batch protocol: a header of type, url and flags, followed by the body
 * the subclass provides. A bare instance is a chunk request of the resumable upload.
 */
public class NetworkRequest {

    public int requestType;
    public String url;
    public int flags;
    /**
     * Block id, set by the transport and echoed in the response block.
     */
    public int id;
    public ResponseListener listener;
    public UploadChunkListener chunkListener;
    public int retryCount = 3;
    public LineBreaker result;
    public boolean completed;
    private int retries;
    private String key;
    private Vector headers;
    private int rangeStart;
    private byte[] rangeData;
    private int mode = -1;
    private byte[] blockData;

    public NetworkRequest(String url, int requestType) {
        this.url = url;
        this.requestType = requestType;
    }

    public NetworkRequest(boolean multipart) {
        this("g:upload", 1);
        // Both flag values share 256; multipart only adds the low bit.
        setFlags(multipart ? 257 : 256);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Clears the per-send state so the request can be sent again.
     */
    public void reset() {
        this.completed = false;
    }

    public boolean canRetry() {
        return this.retries < this.retryCount;
    }

    /**
     * Counts the retry; each one waits twice as long as the one before, starting at 1 second.
     */
    public long getRetryDelay() {
        // With the default retryCount of 3, canRetry allows three delays of 1000, 2000 and 4000
        // ms.
        return 1000L << this.retries++;
    }

    public void complete() {
        this.completed = true;
    }

    public void setResult(Object result) {
        // Any result that is not a LineBreaker throws ClassCastException.
        this.result = (LineBreaker) result;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setHeader(String name, String value) {
        if (this.headers == null) {
            this.headers = new Vector();
        }
        this.headers.addElement(new String[] { name, value });
    }

    /**
     * A null chunk asks which ranges the server is still missing.
     */
    public void setRange(int start, byte[] data) {
        this.rangeStart = start;
        this.rangeData = data;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Builds the chunk block: type, url, flags and payload length, then the payload: key ("" for
     * none), mode (-1 unset), header pairs, range start, chunk length (-1 for a query) and the
     * chunk bytes.
     */
    private synchronized byte[] buildBlock() throws IOException {
        // The block is built once and cached, so later calls to setKey, setHeader, setRange,
        // setMode or setFlags do not change it, and reset leaves the cache in place. Being
        // synchronized, concurrent callers build it only once.
        if (this.blockData == null) {
            ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
            DataOutputStream payload = new DataOutputStream(payloadBytes);
            payload.writeUTF(this.key != null ? this.key : "");
            // The mode is written as one byte, so the unset value -1 goes out as 0xFF.
            payload.writeByte(this.mode);
            int count = this.headers != null ? this.headers.size() : 0;
            // Only the low 8 bits of the count are written, so more than 255 headers would wrap.
            payload.writeByte(count);
            for (int i = 0; i < count; i++) {
                String[] header = (String[]) this.headers.elementAt(i);
                payload.writeUTF(header[0]);
                payload.writeUTF(header[1]);
            }
            payload.writeInt(this.rangeStart);
            if (this.rangeData != null) {
                payload.writeInt(this.rangeData.length);
                payload.write(this.rangeData);
            } else {
                payload.writeInt(-1);
            }
            payload.close();
            byte[] body = payloadBytes.toByteArray();

            ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
            DataOutputStream block = new DataOutputStream(blockBytes);
            block.writeShort(this.requestType);
            block.writeUTF(this.url);
            block.writeShort(this.flags);
            // The length prefix lets a reader skip the payload without parsing it.
            block.writeInt(body.length);
            block.write(body);
            block.close();
            this.blockData = blockBytes.toByteArray();
        }
        return this.blockData;
    }

    /**
     * The byte length of the block that openStream returns.
     */
    public int getLength() throws IOException {
        return buildBlock().length;
    }

    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(buildBlock());
    }
}
