/*
 * Wraps a caller's continuation and hands completion results back to it. resumeWithNoResult goes
 * through ContinuationUtils.resumeCancellable on the intercepted continuation, while
 * resumeWithResult calls resumeWith directly; both first pass the result through recoverResult.
 * getCallerFrame returns the continuation only when it is itself a CallerFrame, and null
 * otherwise.
 */
package unnamed;

public class ResumeFrame extends SuspendFrame implements CallerFrame {
    public final SuspendContinuation continuation;

    @Override
    public final boolean isScoped() {
        return true;
    }

    @Override
    public final CallerFrame getCallerFrame() {
        SuspendContinuation continuation = this.continuation;
        if (continuation instanceof CallerFrame) {
            return (CallerFrame) continuation;
        }
        return null;
    }

    @Override
    public void resumeWithNoResult(Object result) {
        ContinuationUtils.resumeCancellable(Coroutines.intercepted(this.continuation), ContinuationUtils.recoverResult(result));
    }

    @Override
    public void resumeWithResult(Object result) {
        this.continuation.resumeWith(ContinuationUtils.recoverResult(result));
    }

    public ResumeFrame(CoroutineContextHolder coroutineContextHolder, SuspendContinuation continuation) {
        super(coroutineContextHolder, true);
        this.continuation = continuation;
    }
}
