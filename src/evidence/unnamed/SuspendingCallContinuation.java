/*
 * Continuation for SuspendingCaller: on resume it stores the result, sets the top bit of label and
 * re-enters resumeCall with 0 and itself.
 */
package unnamed;

public final class SuspendingCallContinuation extends ContinuationBase {
    Object L$0;
    int label;
    Object result;
    final SuspendingCaller this$0;

    public SuspendingCallContinuation(SuspendingCaller suspendingCaller, ContinuationBase completion) {
        super(completion);
        this.this$0 = suspendingCaller;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resumeCall(0L, this);
    }
}
