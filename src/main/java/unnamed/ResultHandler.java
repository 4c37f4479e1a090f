package unnamed;

/**
 * Consumes the response body of a thread-per-request HttpRequest.
 */
public interface ResultHandler {

    /**
     * Returns false when the response could not be handled, which fails the request.
     */
    boolean onResult(String key, HttpRequest body);

    /**
     * Detail text appended to the request's error message.
     */
    String getErrorDetail();

    /**
     * Current processing state of the handler.
     */
    int getHandlerState();
}
