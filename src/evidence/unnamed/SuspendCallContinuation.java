/*
 * Holds the suspended locals, the resume label and the result for SuspendCall.execute;
 * invokeSuspend stores the result, sets the label's high bit and calls execute again with itself.
 */
package unnamed;

/**
 * State machine continuation for SuspendCall.execute().
 */
public final class SuspendCallContinuation extends ContinuationBase {

    Object L$0;
    Object L$1;
    int label;
    Object result;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return SuspendCall.execute(null, null, this);
    }

    public SuspendCallContinuation(Continuation continuation) {
        super(continuation);
    }
}
