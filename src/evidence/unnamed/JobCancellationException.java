/*
 * A cancellation exception tied to a CoroutineJob. Equality compares message, job and cause, and
 * instances carry no stack trace.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException {
    public final transient CoroutineJob job;

    public JobCancellationException(String message, Throwable cause, CoroutineJob job) {
        super(message);
        this.job = job;
        // initCause runs only for a non-null cause, so getCause stays null otherwise.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * The same instance is equal. Otherwise message, job and cause must all match through
     * CommonUtils.areEqual.
     */
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (!(obj instanceof JobCancellationException)) {
                return false;
            }
            JobCancellationException other = (JobCancellationException) obj;
            if (!CommonUtils.areEqual(other.getMessage(), getMessage()) || !CommonUtils.areEqual(other.job, this.job) || !CommonUtils.areEqual(other.getCause(), getCause())) {
                return false;
            }
        }
        return true;
    }

    @Override // java.lang.Throwable
    public final Throwable fillInStackTrace() {
        // Replaces the trace with an empty array, so every instance reports no stack frames.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    public final int hashCode() {
        String message = getMessage();
        // The hash is (job hash + 31 * message hash) * 31 + cause hash, using 0 when there is no
        // cause. job and the message must be non-null here, or the dereference throws.
        int messageAndJobHash = (this.job.hashCode() + (message.hashCode() * 31)) * 31;
        Throwable cause = getCause();
        return messageAndJobHash + (cause != null ? cause.hashCode() : 0);
    }

    public final String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
