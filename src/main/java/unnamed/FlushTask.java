package unnamed;

import java.util.TimerTask;

/**
 * Timer event that flushes the batch queue once its deadline has passed.
 */
public final class FlushTask extends TimerTask {

    private final DirQueue queue;

    public final void run() {
        // Runs on the timer's own thread, not on the thread that queued the batch.
        DirQueue.scheduleFlush(queue);
    }

    public FlushTask(DirQueue queue) {
        this.queue = queue;
    }
}
