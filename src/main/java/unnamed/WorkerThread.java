package unnamed;

/**
 * A Runnable wrapper which keeps thread counts. If the Runnable throws,
 * the stack trace is printed and the thread exits normally.
 */
public final class WorkerThread extends Thread {

    /**
     * Counters are updated only through synchronized static methods, so concurrent threads keep
     * them consistent.
     */
    private static int createdCount;
    private static int runningCount;

    private static synchronized void onCreated() {
        ++createdCount;
    }

    private static synchronized void onStart() {
        ++runningCount;
    }

    private static synchronized void onFinish() {
        --runningCount;
    }

    /**
     * Name of the thread.
     */
    private String name;

    /**
     * Runnable to be run by the thread.
     */
    private Runnable task;

    /**
     * Creates a new thread which executes the given Runnable.
     */
    public WorkerThread(String name, Runnable runnable) {
        Diagnostics.checkNotNull("GoogleThread(): parameter 'name' must not be null", name);
        Diagnostics.checkNotNull("GoogleThread(): parameter 'runnable' must not be null", runnable);
        onCreated();
        this.name = name;
        this.task = runnable;
    }

    public final String toString() {
        return new StringBuffer().append("GoogleThread[").append(name).append(", ").append(getPriority()).append("]").toString();
    }

    /**
     * This method invokes the run method of the thread's Runnable, catches
     * any exceptions, then exits normally.
     *
     */
    public final void run() {
        new StringBuffer().append("GoogleThread.run(): thread [").append(name).append("] starting").toString();
        // Any Throwable, including errors, is caught and printed so the thread ends normally.
        try {
            onStart();
            task.run();
        } catch (Throwable e) {
            new StringBuffer().append("GoogleThread.run(): unhandled throwable [").append(e).append("]").toString();
            e.printStackTrace();
        } finally {
            // The running count drops even when the task throws.
            onFinish();
        }
        new StringBuffer().append("GoogleThread.run(): thread [").append(name).append("] starting").toString();
    }
}
