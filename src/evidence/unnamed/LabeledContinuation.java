/*
 * Continuation frame for holder.execute: on resume it stores the result, sets the sign bit of
 * label while keeping its lower bits, and re-enters execute passing itself.
 */
package unnamed;

public final class LabeledContinuation extends ContinuationBase {
    long savedLong;
    int label;
    Object result;
    final LabeledHolder holder;

    public LabeledContinuation(LabeledHolder labeledHolder, ContinuationBase continuation) {
        super(continuation);
        this.holder = labeledHolder;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.holder.execute(0L, null, this);
    }
}
