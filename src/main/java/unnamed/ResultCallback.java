package unnamed;

/**
 * Receives an asynchronous result once it has been set.
 */
public interface ResultCallback {

    /**
     * The result comes as an Object; the receiver casts it to the type it expects.
     */
    void onResult(Object result);
}
