/*
 * Casts its single argument to a Map and returns the state holder's static result.
 */
package androidx.compose.runtime.saveable;

import java.util.Map;

import unnamed.ValueCallback;

public final class g implements ValueCallback {
    @Override public final Object invoke(Object map) { return SaveableStateHolderImpl.a((Map) map); }
}
