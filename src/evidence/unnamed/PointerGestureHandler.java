/*
 * Routes a Compose pointer-input call to one of eight gesture routines chosen by `kind`, casting
 * `target` to the type that routine needs. Kinds 0, 4 and 5 go through
 * SharedHelpers.runGestureLoop, kinds 2, 6 and every other value through SharedHelpers.runInScope,
 * kind 1 through TapDetection.detectGestures, and kind 3 through awaitPointerEventScope on the
 * scope itself. The caller's continuation is passed down unchanged, so suspension and resumption
 * belong to the chosen routine.
 */
package unnamed;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.PointerInputScope;

/**
 * `kind` picks the gesture loop to run on `target`, and the type `target` must have depends on it.
 */
public final class PointerGestureHandler implements PointerInputEventHandler {
    /**
     * Read only in invoke; any value other than 0 to 6, negatives included, reaches the text
     * selection branch.
     */
    public final int kind;
    /**
     * Cast only when invoke runs, so a target of the wrong type for its kind fails with
     * ClassCastException at the first pointer event, not at construction.
     */
    public final Object target;

    /**
     * Takes the target first and the kind second, the reverse of the field order.
     */
    public PointerGestureHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // androidx.compose.ui.input.pointer.PointerInputEventHandler
    public final Object invoke(PointerInputScope pointerInputScope, Continuation continuation) {
        // Every branch hands back COROUTINE_SUSPENDED unchanged so the caller suspends. Any other
        // result becomes Unit.
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (this.kind) {
            case 0:
                // Kind 0 builds a fresh click task from the config snapshot on every invocation.
                Object clickResult = SharedHelpers.runGestureLoop(pointerInputScope, new ClickGestureTask((ConfigSnapshot) this.target, null), continuation);
                return clickResult == suspended ? clickResult : UnitResult.INSTANCE;
            case 1:
                GestureTargetNode gestureTargetNode = (GestureTargetNode) this.target;
                // The node's press and tap handlers are read when invoke runs, so handlers
                // replaced on the node are used from the next invocation on.
                Object tapResult = TapDetection.detectGestures(pointerInputScope, gestureTargetNode.pressHandler, gestureTargetNode.tapHandler, continuation);
                return tapResult == suspended ? tapResult : UnitResult.INSTANCE;
            case 2:
                // Unlike kinds 0 and 4, the range task gets the pointer scope itself and runs
                // through runInScope instead of the gesture loop.
                Object rangeResult = SharedHelpers.runInScope(new LazyRangeGestureTask(pointerInputScope, (LazyRangeScope) this.target, null), continuation);
                return rangeResult == suspended ? rangeResult : UnitResult.INSTANCE;
            case 3:
                // Kind 3 runs its task inside one awaitPointerEventScope call, with the callback
                // target captured in the task.
                Object eventScopeResult = pointerInputScope.awaitPointerEventScope(new PointerEventTask((ValueCallback) this.target, null), continuation);
                return eventScopeResult == suspended ? eventScopeResult : UnitResult.INSTANCE;
            case 4:
                Object dragResult = SharedHelpers.runGestureLoop(pointerInputScope, new DragGestureTask((DraggableNode) this.target, null), continuation);
                return dragResult == suspended ? dragResult : UnitResult.INSTANCE;
            case 5:
                // Bound reference to tryShowContextMenu on the owner, handed to the gesture task.
                MethodReference menuReference = new MethodReference(1, (ContextMenuOwner) this.target, ContextMenuOwner.class, "tryShowContextMenu", "tryShowContextMenu-k-4lQ0M(J)V", 0, 2);
                Object menuResult = SharedHelpers.runGestureLoop(pointerInputScope, new ContextMenuGestureTask(menuReference, null), continuation);
                if (menuResult != suspended) {
                    menuResult = UnitResult.INSTANCE;
                }
                return menuResult == suspended ? menuResult : UnitResult.INSTANCE;
            case 6:
                Object selectionResult = SharedHelpers.runInScope(new SelectionGestureTask((SelectionNode) this.target, pointerInputScope, null), continuation);
                return selectionResult == suspended ? selectionResult : UnitResult.INSTANCE;
            default:
                // Reached for any kind not handled above; the node is cast here, so a mismatch
                // fails before any task is built.
                TextSelectionNode textSelectionNode = (TextSelectionNode) this.target;
                Object textResult = SharedHelpers.runInScope(new TextGestureTask(pointerInputScope, textSelectionNode, null), continuation);
                if (textResult != suspended) {
                    textResult = UnitResult.INSTANCE;
                }
                return textResult == suspended ? textResult : UnitResult.INSTANCE;
        }
    }
}
