package unnamed;

/**
 * Receives the outcome of a NetworkRequest: the response block on success, or the failure.
 */
public interface ResponseListener {

    void onResponse(NetworkRequest request, EncodedResponse response);

    /**
     * The failure path; a successful request goes to onResponse instead.
     */
    void onError(NetworkRequest request, Exception error);
}
