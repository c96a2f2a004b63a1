/*
 * Holds the suspended state of a collect call on an ObservableValue: five L$ slots, a label and
 * the last result. Resuming re-enters collect on the owning value and passes this continuation
 * back in.
 */
package unnamed;

public final class CollectContinuation extends ContinuationBase {
    Object L$0;
    Object L$1;
    Object L$2;
    Object L$3;
    Object L$4;
    int label;
    Object result;
    final ObservableValue this$0;

    public CollectContinuation(ObservableValue observableValue, Continuation continuation) {
        super(continuation);
        this.this$0 = observableValue;
    }

    @Override // unnamed.ContinuationBase
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label before collect is re-entered and leaves the lower bits as
        // they were.
        this.label |= Integer.MIN_VALUE;
        this.this$0.collect(null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
