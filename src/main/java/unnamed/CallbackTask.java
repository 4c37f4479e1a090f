/*
 * Queues one upload outcome (cancellation, server response, error or progress) as a task and, when
 * executed, hands it to the upload task attached to the request. Each constructor fixes the kind
 * through type and stores only the value that kind needs. execute reads target.uploadTask at run
 * time, not at construction, so the outcome goes to whichever upload task the request holds when
 * the task runs.
 */
package unnamed;

public final class CallbackTask extends Task {

    private int type;

    private MultipartHttpRequest target;

    private EncodedResponse data;

    private Exception error;

    private long bytesSent;

    public final void execute() {
        UploadTask uploadTask = target.uploadTask;
        // A request with no upload task at run time is dropped silently, before the type is even
        // looked at.
        if (uploadTask == null) {
            return;
        }

        switch (type) {
        case 1:
            uploadTask.handleCancelled();
            return;
        case 2:
            uploadTask.handleResponse(target, data);
            return;
        case 3:
            uploadTask.handleError(error);
            return;
        case 4:
            uploadTask.updateProgress(bytesSent);
            return;
        }

        // Any type other than 1 to 4 falls through to this log line instead of calling the upload
        // task.
        Diagnostics.log("WindowResumeService.CallbackTask.run(): bad callback type");
    }

    public CallbackTask(ContentPart service, MultipartHttpRequest state, EncodedResponse response) {

        super(service);
        target = state;
        data = response;
        type = 2;
    }

    public CallbackTask(ContentPart service, MultipartHttpRequest state, Exception error) {

        super(service);
        target = state;
        this.error = error;
        type = 3;
    }

    public CallbackTask(ContentPart service, MultipartHttpRequest state, long bytesSent, long total) {

        super(service);
        target = state;
        this.bytesSent = bytesSent;
        type = 4;
    }

    public CallbackTask(ContentPart service, MultipartHttpRequest state) {

        super(service);
        target = state;
        type = 1;
    }
}
