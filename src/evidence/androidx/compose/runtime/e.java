package androidx.compose.runtime;

import unnamed.RecomposeSession;
import unnamed.ValueCallback;

public final class e implements ValueCallback {
    public final int kind; public final Object receiver;
    public e(Object receiver, int kind) { this.kind = kind; this.receiver = receiver; }
    @Override public final Object invoke(Object p1) {
        // kind picks the target. 0 treats receiver as a MovableContentStateReference and every other
        // value as a RecomposeSession. A wrong receiver type fails only when invoked.
        switch (kind) {
            case 0: return NestedContentMap.a((MovableContentStateReference) receiver, (NestedMovableContent) p1);
            default: return SnapshotStateKt__SnapshotFlowKt$snapshotFlow$1.e((RecomposeSession) receiver, p1);
        }
    }
}
