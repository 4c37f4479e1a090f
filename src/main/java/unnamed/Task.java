package unnamed;

/**
 * Unit of work run on the thread of a ContentPart task runner.
 */
public abstract class Task implements Runnable {

    private final ContentPart runner;

    public Task(ContentPart runner) {
        this.runner = runner;
    }

    public abstract void execute();

    public void run() {
        execute();
    }

    /**
     * Queues the task on its runner.
     */
    public void start() {
        // The runner queues it; run then calls execute on the runner's thread.
        runner.post(this);
    }
}
