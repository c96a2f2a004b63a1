/*
 * Casts its two arguments to a saver scope and a state holder, then returns the holder's static
 * result.
 */
package androidx.compose.runtime.saveable;

import unnamed.TwoArgFunction;

public final class f implements TwoArgFunction {
    @Override public final Object invoke(Object scope, Object holder) { return SaveableStateHolderImpl.d((androidx.compose.runtime.saveable.SaverScope) scope, (SaveableStateHolderImpl) holder); }
}
