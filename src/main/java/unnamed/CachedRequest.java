/*
 * Serialises a network request into a header block and can append a payload, exposing both as one
 * stream source. The header holds the request type, URL, flags and payload length, and it is built
 * lazily under the object's monitor and cached in blockData. getLength and openStream both build
 * it first, so their results agree. reset clears the cache, and the next call rebuilds the header
 * from the current fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CachedRequest extends NetworkRequest implements StreamSource {
    /**
     * Source of the bytes sent after the header; when null the request is header-only and its
     * length field is written as 0.
     */
    public StreamSource payloadProvider;
    /**
     * Cached header bytes; null before the first build and again after reset.
     */
    public byte[] blockData;

    public CachedRequest(String request, int dataLen) {
        super(request, dataLen);
        this.setFlags(256);
    }

    private CachedRequest(String request, int dataLen, StreamSource payloadProvider) {
        super(request, dataLen);
        this.setFlags(256);
        Diagnostics.checkNotNull("PlainRequest.setPayloadProvider()", payloadProvider);
        this.payloadProvider = payloadProvider;
    }

    public CachedRequest(String request, int dataLen, byte[] block) {
        // The raw block is wrapped in a Diagnostics instance, which then serves as the payload
        // provider.
        this(request, dataLen, new Diagnostics(block, false));
    }

    /**
     * Expects the caller to hold this object's monitor, and all callers here are synchronized; it
     * serialises only once and reuses a non-null blockData.
     */
    private void buildHeader() throws IOException {
        Diagnostics.checkLockHeld("PlainRequest.generateBlockData(): monitor on 'this' must be held by the current thread", this);
        if(this.blockData == null) {
            Diagnostics.checkLockHeld("PlainRequest.generatePayloadHeader(): monitor on 'this' must be held by the current thread", this);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeShort(requestType);
            dataStream.writeUTF(url);
            dataStream.writeShort(flags);
            int payloadLength;
            if(this.payloadProvider != null) {
                // The header ends with the payload length as a 4-byte int, which tells a reader
                // where the payload stops.
                payloadLength = this.payloadProvider.getLength();
                dataStream.writeInt(payloadLength);
                dataStream.close();
            } else {
                dataStream.writeInt(0);
                dataStream.close();
            }

            byteStream.close();
            this.blockData = byteStream.toByteArray();
        }
    }

    public final synchronized int getLength() throws IOException {
        this.buildHeader();
        // Header size is 10 bytes plus the URL's UTF bytes: for url "/a" it is 2 + (2+2) + 2 + 4 =
        // 12, and a 100-byte payload makes 112.
        int headerLength = this.blockData.length;
        if(this.payloadProvider != null) {
            return headerLength + this.payloadProvider.getLength();
        } else {
            return headerLength;
        }
    }

    public final synchronized InputStream openStream() throws IOException {
        this.buildHeader();
        if(this.payloadProvider != null) {
            // The header bytes are read first and then the provider's own stream, joined by
            // CombinedStream.
            return new CombinedStream(new ByteArrayInputStream(this.blockData), this.payloadProvider.openStream());
        } else {
            return new ByteArrayInputStream(this.blockData);
        }
    }

    public final synchronized byte[] readPayload() throws IOException {
        // Returns only the payload, read from a fresh provider stream up to its declared length;
        // no header is built or included.
        return IoUtil.readFully(this.payloadProvider.openStream(), this.payloadProvider.getLength());
    }

    public final synchronized void reset() {
        super.reset();
        // Dropping the cached header makes the next getLength or openStream serialise the current
        // type, URL and flags again.
        this.blockData = null;
    }

}
