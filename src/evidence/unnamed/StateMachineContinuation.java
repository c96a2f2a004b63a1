/*
 * Keeps the suspended state of a CoroutineSupport.await call in label and the slots L$0 to L$2;
 * invokeSuspend stores the resumed result, sets the top bit of label and calls await again with
 * itself.
 */
package unnamed;

public final class StateMachineContinuation extends ContinuationBase {
    Object result;
    int label;
    Object L$0;
    Object L$1;
    Object L$2;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return CoroutineSupport.await(null, null, this);
    }

    public StateMachineContinuation(CallerContinuation continuation) {
        super(continuation);
    }
}
