/*
 * Serializes event messages and submits them through the shared HttpConnector as "g:log:ev"
 * requests, and keeps up to 20 unconfirmed bodies in a static cache. Each request gets a fresh
 * EventLogger as its listener. A response removes the matching body from the cache, while an error
 * leaves it there, so getCache returns the bodies not yet confirmed. Every access to the cache is
 * synchronized on the cache Vector itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends encoded event messages and keeps the unconfirmed ones in a small
 * cache.
 */
public final class EventLogger implements ResponseListener {

    private static Vector cache;

    private EventLogger() {

    }

    static {
        cache = new Vector();
    }

    public static Vector getCache() {
        synchronized (cache) {
            // The copy is made under the lock, so callers can iterate over it without holding the
            // lock.
            Vector result = new Vector(cache.size());
            LineBreaker.copyInto(cache, 0, result);
            return result;
        }
    }

public final void onError(NetworkRequest request, Exception e) {

}

    public final void onResponse(NetworkRequest request, EncodedResponse response) {
        try {
            byte[] body = ((CachedRequest) request).readPayload();
            synchronized (cache) {
                // The match relies on ByteArrayKey equality over the body bytes; only the first
                // matching entry is removed when identical bodies were cached.
                int index = cache.indexOf(new ByteArrayKey(body));
                if (index != -1) {
                    cache.removeElementAt(index);
                }
            }
        } catch (IOException ex) {

        }
    }

    /**
     * Encodes the event message and submits it, if a connector is
     * available.
     *
     * @param eventBuffer the event message to send
     */
    public static void logEvent(BinaryMessage eventBuffer) {
        HttpConnector conn = HttpConnector.getInstance();
        if (conn != null) {
            ByteArrayOutputStream bytesBout = new ByteArrayOutputStream();
            try {
                eventBuffer.writeTo(bytesBout);
            } catch (IOException ex) {
                throw new RuntimeException(ex.toString());
            }
            byte[] body = bytesBout.toByteArray();
            // Limit queue.
            synchronized (cache) {
                // When 20 entries are already held, the body is still sent but is not cached.
                if (cache.size() < 20) {
                    cache.addElement(new ByteArrayKey(body));
                }
            }
            NetworkRequest request = new CachedRequest("g:log:ev", 1, body);
            request.listener = new EventLogger();
            conn.submit(request, false);
        }
    }
}
