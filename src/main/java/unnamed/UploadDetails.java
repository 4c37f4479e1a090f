package unnamed;

/**
 * Settings of an upload that the upload dialog keeps for the next request: the start state and
 * the position to resume from.
 */
public final class UploadDetails {

    public int state;
    public int resumePosition;

    /** Starts over in the given state, with no resume position. */
    public final void reset(int state) {
        this.state = state;
        this.resumePosition = 0;
    }

    /**
     * Changes only the position; the state is left as it is.
     */
    public final void setResumePosition(int position) {
        this.resumePosition = position;
    }
}
