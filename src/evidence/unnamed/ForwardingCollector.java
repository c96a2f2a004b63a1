/*
 * Forwards each emitted value to the delegate, passing the suspended marker through unchanged and
 * mapping any other result to UnitResult.UNIT.
 */
package unnamed;

public final class ForwardingCollector implements ValueCollector {
    public final FlowState delegate;

    public ForwardingCollector(FlowSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object emit(Object value, SuspendContinuation $completion) {
        Object result = this.delegate.emitValue($completion, value);
        return result == CoroutineMarkers.COROUTINE_SUSPENDED ? result : UnitResult.UNIT;
    }
}
