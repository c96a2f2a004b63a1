package androidx.compose.runtime;

import unnamed.RecomposeSession;
import unnamed.ValueCallback;

public final class e implements ValueCallback {
    public final int c; public final Object e;
    public e(Object receiver, int kind) { this.c = kind; this.e = receiver; }
    @Override public final Object invoke(Object p1) {
        // c picks the target. 0 treats e as a MovableContentStateReference and every other value
        // as a RecomposeSession. A wrong receiver type fails only when invoked.
        switch (c) {
            case 0: return NestedContentMap.a((MovableContentStateReference) e, (NestedMovableContent) p1);
            default: return SnapshotStateKt__SnapshotFlowKt$snapshotFlow$1.e((RecomposeSession) e, p1);
        }
    }
}
