/*
 * Turns each reply or failure of an upload chunk request into a LineBreaker result stored on the
 * request, then has every pending upload of the client process its responses.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Response sink of an upload chunk request: parses the reply into the request's result and lets
 * the client's uploads handle it.
 */
public final class UploadChunkListener implements ResponseListener {

    private final Diagnostics client;

    public UploadChunkListener(Diagnostics client, Object owner) {
        this.client = client;
    }

    public void onResponse(NetworkRequest request, EncodedResponse response) {
        LineBreaker result;
        try {
            result = new LineBreaker(response);
        } catch (IOException e) {
            // A reply that cannot be parsed becomes an error result, so the uploads still run.
            result = new LineBreaker(e);
        }
        request.setResult(result);
        processUploads();
    }

    public void onError(NetworkRequest request, Exception error) {
        request.setResult(new LineBreaker(error));
        processUploads();
    }

    private void processUploads() {
        LineBreaker[] uploads;
        // The pending list is copied under the client's lock, and the copies are processed after
        // the lock is released.
        synchronized (Diagnostics.lock(client)) {
            Vector pending = Diagnostics.pendingList(client);
            uploads = new LineBreaker[pending.size()];
            pending.copyInto(uploads);
        }
        for (int i = 0; i < uploads.length; i++) {
            uploads[i].processResponses();
        }
    }
}
