package androidx.compose.runtime;

import androidx.compose.runtime.snapshots.Snapshot;

import java.util.Set;

import unnamed.SnapshotChangeSink;
import unnamed.TwoArgFunction;

public final class h implements TwoArgFunction {
    public final int c; public final Object e;
    public h(Object receiver, int kind) { this.c = kind; this.e = receiver; }
    @Override public final Object invoke(Object p1, Object p2) {
        // Kind 0 needs a Recomposer in e, and any other kind a SnapshotChangeSink. Both cast p1 to
        // Set and p2 to Snapshot, so mismatches throw on call.
        switch (c) {
            case 0: return Recomposer$recompositionRunner$2.d((Recomposer) e, (Set) p1, (Snapshot) p2);
            default: return SnapshotStateKt__SnapshotFlowKt$snapshotFlow$1.d((SnapshotChangeSink) e, (Set) p1, (Snapshot) p2);
        }
    }
}
