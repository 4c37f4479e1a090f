/*
 * A TimerTask that passes its stored token and code to DirQueue.dispatch when the timer runs it,
 * on the timer's own thread.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Timer event used to generate callbacks.
 */
public final class DelayedCallback extends TimerTask {

    private final DirQueue callback;
    private final Object token;
    private final int code;

    public final void run() {
        callback.dispatch(token, code);
    }

    public DelayedCallback(DirQueue callback, Object token, int code) {
        this.callback = callback;
        this.token = token;
        this.code = code;
    }
}
