/*
 * A disposal handle whose dispose picks one of three cleanup calls by type, casting target to a
 * FocusChangeListener, a ValueCallback or a SnapshotObserver to match.
 */
package unnamed;

import androidx.compose.runtime.snapshots.ObserverHandle;
import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.tooling.SnapshotObserver;
import androidx.compose.runtime.snapshots.tooling.SnapshotObserverKt;

public final class SnapshotObserverHandle implements ObserverHandle {
    public final int type;
    public final Object target;

    public SnapshotObserverHandle(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // androidx.compose.runtime.snapshots.ObserverHandle
    public final void dispose() {
        // Type 0 needs a FocusChangeListener target, type 1 a ValueCallback, and any other value a
        // SnapshotObserver, or the cast throws ClassCastException.
        switch (this.type) {
            case 0:
                ((Snapshot.Companion) null).a((FocusChangeListener) this.target);
                break;
            case 1:
                ((Snapshot.Companion) null).b((ValueCallback) this.target);
                break;
            default:
                SnapshotObserverKt.a((SnapshotObserver) this.target);
                break;
        }
    }
}
