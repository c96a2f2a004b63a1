/*
 * Drag event whose message, passed to DragEventBase, reads "Anchored drag finished".
 */
package unnamed;

public final class AnchoredDragFinishedEvent extends DragEventBase {
    public AnchoredDragFinishedEvent() {
        super("Anchored drag finished");
    }
}
