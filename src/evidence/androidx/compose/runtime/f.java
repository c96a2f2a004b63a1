/*
 * Casts the callback's argument to a frame-end awaiter and returns the static queue method's
 * result.
 */
package androidx.compose.runtime;

import unnamed.ValueCallback;

public final class f implements ValueCallback {
    @Override public final Object invoke(Object waiter) { return NextFrameEndCallbackQueue.b((NextFrameEndCallbackQueue.NextFrameEndAwaiter) waiter); }
}
