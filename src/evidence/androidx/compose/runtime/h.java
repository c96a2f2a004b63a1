package androidx.compose.runtime;

import androidx.compose.runtime.snapshots.Snapshot;

import java.util.Set;

import unnamed.SnapshotChangeSink;
import unnamed.TwoArgFunction;

public final class h implements TwoArgFunction {
    public final int kind; public final Object receiver;
    public h(Object receiver, int kind) { this.kind = kind; this.receiver = receiver; }
    @Override public final Object invoke(Object p1, Object p2) {
        // Kind 0 needs a Recomposer in receiver, and any other kind a SnapshotChangeSink. Both cast
        // p1 to Set and p2 to Snapshot, so mismatches throw on call.
        switch (kind) {
            case 0: return Recomposer$recompositionRunner$2.d((Recomposer) receiver, (Set) p1, (Snapshot) p2);
            default: return SnapshotStateKt__SnapshotFlowKt$snapshotFlow$1.d((SnapshotChangeSink) receiver, (Set) p1, (Snapshot) p2);
        }
    }
}
