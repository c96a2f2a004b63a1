/*
 * Wraps one static call as a no-argument callback and returns its result unchanged.
 */
package androidx.compose.runtime;

import unnamed.NoArgCallback;

public final class a implements NoArgCallback {
    @Override public final Object invoke() { return ActualAndroid_androidKt__MonotonicFrameClock_androidKt.a(); }
}
