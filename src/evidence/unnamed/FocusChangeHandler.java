/*
 * Reacts to a focus change of the node held as the bound receiver, doing nothing unless the node
 * is attached and its focused flag actually flipped. On gaining focus it reports through the
 * node's callback, launches a FocusScrollTask, pins the pinnable container read under observation,
 * and refreshes the focused bounds when the layout coordinates are attached. On losing focus it
 * releases any pin and refreshes the bounds. In both cases semantics are invalidated and focus
 * interactions are emitted to the node's interaction source, if it has one.
 */
package unnamed;

import androidx.compose.ui.focus.FocusState;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.PinnableContainer;
import androidx.compose.ui.node.ObserverModifierNodeKt;
import androidx.compose.ui.node.SemanticsModifierNodeKt;

public final class FocusChangeHandler extends FocusNodeBase implements FocusChangeListener {
    @Override
    public final Object invoke(Object previousObj, Object newObj) {
        FocusState previousState = (FocusState) previousObj;
        FocusState newState = (FocusState) newObj;
        FocusableNode node = (FocusableNode) this.receiver;
        if (node.isAttached()) {
            boolean isFocused = newState.isFocused();
            if (isFocused != previousState.isFocused()) {
                ValueCallback onFocusChanged = node.onFocusChanged;
                if (onFocusChanged != null) {
                    onFocusChanged.invoke(Boolean.valueOf(isFocused));
                }
                if (isFocused) {
                    CoroutineHelpers.launch(node.getCoroutineScope(), null, new FocusScrollTask(node, null), 3);
                    // containerRef is filled by the lambda run inside observeReads. If it stays
                    // null, pinnedHandle is set to null and nothing is pinned.
                    ObjectRef containerRef = new ObjectRef();
                    ObserverModifierNodeKt.observeReads(node, new ReadObserverLambda(17, containerRef, node));
                    PinnableContainer pinnableContainer = (PinnableContainer) containerRef.element;
                    node.pinnedHandle = pinnableContainer != null ? pinnableContainer.pin() : null;
                    LayoutCoordinates layoutCoordinates = node.layoutCoordinates;
                    if (layoutCoordinates != null && layoutCoordinates.isAttached()) {
                        node.updateFocusedBounds();
                    }
                } else {
                    PinnableContainer.PinnedHandle pinnedHandle = node.pinnedHandle;
                    if (pinnedHandle != null) {
                        pinnedHandle.release();
                    }
                    node.pinnedHandle = null;
                    // On blur the bounds are refreshed without the attached-coordinates check used
                    // on the focus path.
                    node.updateFocusedBounds();
                }
                SemanticsModifierNodeKt.invalidateSemantics(node);
                InteractionSink interactionSource = node.interactionSource;
                if (interactionSource != null) {
                    FocusInteraction focusInteraction = node.focusInteraction;
                    // A leftover focus interaction is closed with an UnfocusInteraction before a
                    // new one is emitted, so at most one focus interaction from this node stays
                    // open.
                    if (isFocused) {
                        if (focusInteraction != null) {
                            node.emitInteraction(interactionSource, new UnfocusInteraction(focusInteraction));
                            node.focusInteraction = null;
                        }
                        FocusInteraction newInteraction = new FocusInteraction();
                        node.emitInteraction(interactionSource, newInteraction);
                        node.focusInteraction = newInteraction;
                    } else if (focusInteraction != null) {
                        node.emitInteraction(interactionSource, new UnfocusInteraction(focusInteraction));
                        node.focusInteraction = null;
                    }
                }
            }
        }
        return UnitResult.INSTANCE;
    }

    /**
     * The arguments pass straight to FocusNodeBase. The receiver must be a FocusableNode, because
     * invoke casts it to one.
     */
    public FocusChangeHandler(int arity, int flags, Class owner, Object receiver, String name, String signature) {
        super(arity, flags, owner, receiver, name, signature);
    }
}
