/*
 * Builds its message from an optional message, the position the given LineBreaker reports and an
 * optional cause, and keeps the cause. When a cause exists, printing writes the message and then
 * the cause's stack trace.
 */
package unnamed;

public final class PositionedException extends java.lang.Exception {

    /**
     * Nested Throwable.
     */
    public java.lang.Throwable cause;

    private static String describe(String message, LineBreaker lineBreaker, Throwable cause) {
        StringBuffer description = new StringBuffer();
        description.append(message != null ? message + " " : "");
        description.append("(position:" + lineBreaker.getPositionDescription() + ") ");
        description.append(cause != null ? ("caused by: " + cause) : "");
        return description.toString();
    }

    public PositionedException(String message, LineBreaker lineBreaker, Throwable cause) {
        super(describe(message, lineBreaker, cause));
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            // Holding the error stream's lock keeps the heading and the cause's trace together
            // when other threads print there.
            synchronized (java.lang.System.err) {
                java.lang.System.err.println(getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
