/*
 * A zero-argument action that, when run, sets the captured BackPressCallback's enabled state to
 * the value fixed at construction and returns the unit result.
 */
package unnamed;

public final class SetBackCallbackEnabledAction extends LambdaBase implements NoArgCallback {
    final BackPressCallback $backCallback;
    final boolean $enabled;

    public SetBackCallbackEnabledAction(BackPressCallback backCallback, boolean enabled) {
        // Arity 0 matches the no-argument invoke.
        super(0);
        this.$backCallback = backCallback;
        this.$enabled = enabled;
    }

    @Override // unnamed.NoArgCallback
    public final Object invoke() {
        this.$backCallback.setEnabled(this.$enabled);
        return UnitResult.INSTANCE;
    }
}
