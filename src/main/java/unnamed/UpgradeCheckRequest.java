package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request built from a SKU identifier; the parsed response, or null on
 * failure, is passed to the callback.
 */
public final class UpgradeCheckRequest extends BinaryMessage implements ResponseListener {

    // Callback that gets the result.
    public DirQueue callback;

    // Network layer callbacks.
    public final void onError(NetworkRequest request, Exception httpIOException) {
        // A network error delivers null, the same as a non-200 reply.
        callback.deliver(null);
    }

    public final void onResponse(NetworkRequest request, EncodedResponse response) {
        // Parse the result.
        Object result = null;
        // Any status but 200, or a read failure, delivers null, so the callback must handle null.
        if (response.status == 200) {
            try {
                DirQueue buffer = new DirQueue();
                InputStream in = response.openStream();
                buffer.readFrom(in);
                // The buffer becomes the result only after the whole read succeeds, so a partly
                // read reply is dropped.
                result = buffer;
            } catch (IOException ex) {
                result = null;
            }
        }
        callback.deliver(result);
    }


    public UpgradeCheckRequest(SkuIdentifier fetchSpec, ResultCallback callback) {
        // The outer message uses tagSetB, whose cell 1 nests tagSetA, matching the nested message
        // set below.
        super(UpgradeSchemas.tagSetB);
        // This replaces the "en" default that tagSetB gives cell 3.
        setString(3, ContentPart.getLanguage());
        BinaryMessage entryLookup = new BinaryMessage(UpgradeSchemas.tagSetA);
        // Cells 2 to 8 of tagSetA take the SKU fields in this fixed order.
        entryLookup.setString(2, fetchSpec.application);
        entryLookup.setString(3, fetchSpec.architecture);
        entryLookup.setString(4, fetchSpec.platform);
        entryLookup.setString(5, fetchSpec.distributor);
        entryLookup.setString(6, fetchSpec.language);
        entryLookup.setString(7, fetchSpec.version);
        // Field 8 is always set to null, matching the empty extra field printed by SkuIdentifier.
        entryLookup.setString(8, null);
        // Add it to the stream.
        setMessage(1, entryLookup);
        // Allocate the callback.
        this.callback = new DirQueue(callback);
    }
}
