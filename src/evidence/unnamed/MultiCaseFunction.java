/*
 * Packs twenty-one small two-argument callbacks into one TwoArgFunction type, and the selector
 * fixed at construction picks which one runs. Each call casts the stored receiver and both
 * arguments to the types its case expects. It then either forwards them to a library or app
 * function, or computes the result inline. The inline cases cover Compose text-menu labels built
 * inside replace groups, a flow-context check that emissions come from the collecting coroutine, a
 * multi-delimiter text search, clipboard paste, pointer and fling handling, and alignment offsets.
 * Several cases change their receiver, for example by storing a drag offset or resetting paste
 * state.
 */
package unnamed;

import android.app.RemoteAction;
import android.graphics.RectF;
import android.view.textclassifier.TextClassification;

import androidx.compose.material3.DatePickerKt;
import androidx.compose.material3.ModalBottomSheetKt;
import androidx.compose.material3.SheetState;
import androidx.compose.material3.SliderKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MovableContent;
import androidx.compose.runtime.MovableContentKt;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RememberManager;
import androidx.compose.runtime.saveable.RememberSaveableKt;
import androidx.compose.runtime.saveable.Saver;
import androidx.compose.runtime.saveable.SaverScope;
import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.SnapshotStateObserver;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.PointerInputChange;
import androidx.compose.ui.platform.ClipEntry;
import androidx.compose.ui.platform.ClipMetadata;
import androidx.compose.ui.text.AndroidParagraph;
import androidx.compose.ui.text.TextInclusionStrategy;
import androidx.compose.ui.unit.Constraints;
import androidx.compose.ui.unit.IntOffset;
import androidx.compose.ui.unit.IntSize;
import androidx.compose.ui.unit.LayoutDirection;

import com.app.dxf.ui.AppDialogsKt;
import com.app.dxf.ui.LegalScreenKt;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Two-argument function whose behavior is chosen by the selector given at construction.
 */
public final class MultiCaseFunction implements TwoArgFunction {

	/**
	 * Picks the case that invoke runs: the values 0 through 19 each select one case, and any other
	 * value falls through to the default alignment case.
	 */
	public final int selector;
	/**
	 * The object the chosen case casts and works on; its required type differs from case to case,
	 * so a receiver that does not match the selector only fails, with ClassCastException, when
	 * invoke runs.
	 */
	public final Object receiver;

	public MultiCaseFunction(Object receiver, int selector) {
		this.selector = selector;
		this.receiver = receiver;
    }

    /**
     * Arguments are cast to the case's expected types before use, so arguments of the wrong type
     * throw ClassCastException, and a null boxed Integer or Float throws NullPointerException
     * where it is unboxed.
     */
    @Override
	public final Object invoke(Object p0, Object p1) {
        // Shared return value for the cases that act only through side effects (6 and 12).
        UnitResult unit = UnitResult.INSTANCE;
        switch (this.selector) {
            case 0: {
                // Cases 0, 1, 2, 3, 5, 7, 8, 9, 13 and 14 only cast their inputs and forward them
                // to the named function, returning whatever that function returns.
                TextInclusionStrategy strategy = (TextInclusionStrategy) this.receiver;
                RectF rf1 = (RectF) p0;
                RectF rf2 = (RectF) p1;
                return AndroidParagraph.a(strategy, rf1, rf2);
            }
            case 1: {
                MutableFloatState state = (MutableFloatState) this.receiver;
                Composer $composer = (Composer) p0;
                Integer $changed = (Integer) p1;
                return AppDialogsKt.progressIndicatorContent(state, $composer, $changed);
            }
            case 2: {
                RememberManager rememberManager = (RememberManager) this.receiver;
                Integer i0 = (Integer) p0;
                // p1 is forwarded without a cast, so this case accepts any object type as its
                // second argument.
                return ComposerKt.a(rememberManager, i0, p1);
            }
            case 3: {
                SizeCallback callback = (SizeCallback) this.receiver;
                IntSize size1 = (IntSize) p0;
                IntSize size2 = (IntSize) p1;
                return DatePickerKt.j(callback, size1, size2);
            }
            case 4: {
                ActionHolder actionHolder = (ActionHolder) this.receiver;
                Composer $composer = (Composer) p0;
                Integer $changed = (Integer) p1;
                // The replace group opened here must be closed by endReplaceGroup before the label
                // is returned; cases 16 and 17 follow the same start, trace, read, end order with
                // their own keys.
                $composer.startReplaceGroup(666084174);
                // Trace events are emitted only while a trace is in progress, and every
                // traceEventStart is matched by a traceEventEnd under the same check.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(666084174, $changed.intValue(), -1, "androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdown.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DefaultTextContextMenuDropdownProvider.android.kt:145)");
                }
                String label = actionHolder.label;
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                $composer.endReplaceGroup();
                return label;
            }
            case 5: {
                ObjectSupplier supplier = (ObjectSupplier) this.receiver;
                Composer $composer = (Composer) p0;
                Integer $changed = (Integer) p1;
                return LegalScreenKt.renderBackIcon(supplier, $composer, $changed);
            }
            case 6: {
                OffsetHandler callback = (OffsetHandler) this.receiver;
                PointerInputChange change = (PointerInputChange) p0;
                Offset offset = (Offset) p1;
                // The pointer change itself is ignored; only the unboxed packed offset reaches the
                // handler.
                callback.handle(offset.unbox_impl());
                return unit;
            }
            case 7: {
                SheetState sheetState = (SheetState) this.receiver;
                IntSize size = (IntSize) p0;
                Constraints constraints = (Constraints) p1;
                return ModalBottomSheetKt.j(sheetState, size, constraints);
            }
            case 8: {
                MovableContent movableContent = (MovableContent) this.receiver;
                Composer $composer = (Composer) p0;
                Integer $changed = (Integer) p1;
                return MovableContentKt.p(movableContent, $composer, $changed);
            }
            case 9: {
                Saver saver = (Saver) this.receiver;
                SaverScope saverScope = (SaverScope) p0;
                MutableState state = (MutableState) p1;
                return RememberSaveableKt.c(saver, saverScope, state);
            }
            case 10: {
                CheckedCollector flow = (CheckedCollector) this.receiver;
                Integer base = (Integer) p0;
                ContextElement element = (ContextElement) p1;
                ContextKey key = element.getKey();
                ContextElement current = flow.collectContext.get(key);
                int result;
                // For the job element, the emission job must descend from the collector's job;
                // every other context element must be the very same instance the collector's
                // context holds under that key.
                if (key == ContextKeys.JOB) {
                    CoroutineJob collectJob = (CoroutineJob) current;
                    CoroutineJob emissionJob = (CoroutineJob) element;
                    CoroutineJob found = null;
                    CoroutineJob candidate = emissionJob;
                    // Walks up from the emission job through ResumeFrame ancestors by way of their
                    // parent handles, stopping at the collector's job or at the first job that is
                    // not a ResumeFrame; a null handle ends the walk with found still null.
                    // Example: the emission job E is a ResumeFrame whose handle's parent is the
                    // collect job C, so the second pass sets found to C and the check passes.
                    while (true) {
                        if (candidate != null) {
                            if (candidate == collectJob || !(candidate instanceof ResumeFrame)) {
                                found = candidate;
                                break;
                            }
                            ResumeFrame frame = (ResumeFrame) candidate;
                            // The parent handle is read with a volatile access at a fixed field
                            // offset rather than through a normal field read.
                            ChildHandle handle = (ChildHandle) UnsafeAccess.UNSAFE.getObjectVolatile(frame, JobFields.PARENT_HANDLE_OFFSET);
                            if (handle != null) {
                                candidate = handle.getParent();
                            } else {
                                candidate = null;
                            }
                        } else {
                            break;
                        }
                    }
                    // When the collector has no job, only a walk that ends at null passes, and
                    // then the count stays unchanged; a non-ResumeFrame emission job found in that
                    // situation throws.
                    if (found != collectJob) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + found + ", expected child of " + collectJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    } else if (collectJob != null) {
                        // A matching job counts as one more matched element.
                        result = base.intValue() + 1;
                    } else {
                        result = base.intValue();
                    }
                } else {
                    if (element != current) {
                        // A differing element yields Integer.MIN_VALUE; if this result is passed
                        // back in as the next base, further increments still leave it far below
                        // zero.
                        result = Integer.MIN_VALUE;
                    } else {
                        result = base.intValue() + 1;
                    }
                }
                return Integer.valueOf(result);
            }
            case 11: {
                FlingReceiver flingReceiver = (FlingReceiver) this.receiver;
                float vx = ((Float) p0).floatValue();
                float vy = ((Float) p1).floatValue();
                // The fling is launched on the receiver's coroutine scope and TRUE is returned at
                // once, without waiting for the fling to finish.
                CoroutineLaunch.launch(flingReceiver.getCoroutineScope(), null, new FlingTask(flingReceiver, vx, vy, null), 3);
                return Boolean.TRUE;
            }
            case 12: {
                LongHolder dragState = (LongHolder) this.receiver;
                PointerInputChange change = (PointerInputChange) p0;
                Offset offset = (Offset) p1;
                // The change is consumed before the packed offset is stored in the receiver's
                // element field.
                change.consume();
                dragState.element = offset.unbox_impl();
                return unit;
            }
            case 13: {
                SliderDragCallback callback = (SliderDragCallback) this.receiver;
                PointerInputChange change = (PointerInputChange) p0;
                Float dragAmount = (Float) p1;
                return SliderKt.p(callback, change, dragAmount);
            }
            case 14: {
                SnapshotStateObserver observer = (SnapshotStateObserver) this.receiver;
                Set<Object> changes = (Set<Object>) p0;
                Snapshot snapshot = (Snapshot) p1;
                return SnapshotStateObserver.b(observer, changes, snapshot);
            }
            case 15: {
                List delimiters = (List) this.receiver;
                CharSequence text = (CharSequence) p0;
                Integer startIndex = (Integer) p1;
                ValuePair match = null;
                // A single delimiter is searched with one indexOf call from startIndex; unlike the
                // multi-delimiter branch, startIndex is passed here without being clamped to zero.
                if (delimiters.size() == 1) {
                    int size = delimiters.size();
                    if (size == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (size != 1) {
                        Errors.fail("List has more than one element.");
                        return null;
                    }
                    String delimiter = (String) delimiters.get(0);
                    int index = TextSearch.indexOf(text, delimiter, startIndex, false, 4);
                    // A negative index means there is no occurrence, which leaves match null.
                    match = index >= 0 ? new ValuePair(Integer.valueOf(index), delimiter) : null;
                } else {
                    // A negative startIndex is clamped to zero; positions then run from there up
                    // to range.last, and at each position the delimiters are tried in list order.
                    int from = Math.max(startIndex, 0);
                    NumberProgression range = new NumberRange(from, text.length(), 1);
                    int last = range.last;
                    // Text that is not a String is compared through TextSearch.regionMatches; the
                    // String branch below runs the same scan using String.regionMatches.
                    if (!(text instanceof String)) {
                        int position = from;
                        if (position <= last) {
                            while (true) {
                                Object found = null;
                                Iterator iterator = delimiters.iterator();
                                // The first delimiter in list order that matches at a position
                                // wins, not the longest one: with delimiters "a" then "ab" and
                                // text "xab" from 0, position 0 fails and position 1 matches "a".
                                while (iterator.hasNext()) {
                                    Object element = iterator.next();
                                    String candidate = (String) element;
                                    if (TextSearch.regionMatches(candidate, 0, text, position, candidate.length(), false)) {
                                        found = element;
                                        break;
                                    }
                                }
                                String matchingString = (String) found;
                                if (matchingString != null) {
                                    match = new ValuePair(Integer.valueOf(position), matchingString);
                                    break;
                                }
                                // Checking for last before incrementing keeps position from
                                // stepping past the end of the range.
                                if (position == last) {
                                    break;
                                }
                                position++;
                            }
                        }
                    } else {
                        int position = from;
                        if (position <= last) {
                            while (true) {
                                Object found = null;
                                Iterator iterator = delimiters.iterator();
                                while (iterator.hasNext()) {
                                    Object element = iterator.next();
                                    String candidate = (String) element;
                                    if (candidate.regionMatches(0, (String) text, position, candidate.length())) {
                                        found = element;
                                        break;
                                    }
                                }
                                String matchingString = (String) found;
                                if (matchingString != null) {
                                    match = new ValuePair(Integer.valueOf(position), matchingString);
                                    break;
                                }
                                if (position == last) {
                                    break;
                                }
                                position++;
                            }
                        }
                    }
                }
                // Returns the match index paired with the delimiter length, for example (1, 1) for
                // the search above, or null when nothing matches, which includes an empty
                // delimiter list.
                if (match != null) {
                    return new ValuePair(match.getFirst(), Integer.valueOf(((String) match.getSecond()).length()));
                }
                return null;
            }
            case 16: {
                TextClassification textClassification = (TextClassification) this.receiver;
                Composer $composer = (Composer) p0;
                Integer $changed = (Integer) p1;
                $composer.startReplaceGroup(950061013);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(950061013, $changed.intValue(), -1, "androidx.compose.foundation.text.contextmenu.internal.TextContextMenuHelperApi28.textClassificationItem.<anonymous> (DefaultTextContextMenuDropdownProvider.android.kt:246)");
                }
                // String.valueOf turns a null label into the text "null" instead of throwing.
                String label = String.valueOf(textClassification.getLabel());
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                $composer.endReplaceGroup();
                return label;
            }
            case 17: {
                RemoteAction remoteAction = (RemoteAction) this.receiver;
                Composer $composer = (Composer) p0;
                Integer $changed = (Integer) p1;
                $composer.startReplaceGroup(-1376593684);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1376593684, $changed.intValue(), -1, "androidx.compose.foundation.text.contextmenu.internal.TextContextMenuHelperApi28.textClassificationItem.<anonymous> (DefaultTextContextMenuDropdownProvider.android.kt:254)");
                }
                // A null title throws NullPointerException at toString.
                String title = remoteAction.getTitle().toString();
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                $composer.endReplaceGroup();
                return title;
            }
            case 18: {
                ClipPasteAction pasteAction = (ClipPasteAction) this.receiver;
                ClipEntry entry = (ClipEntry) p0;
                ClipMetadata metadata = (ClipMetadata) p1;
                // These calls run before the clip is read and before PasteFinisher.finish, so the
                // action's state is reset whether or not the clip holds any text.
                pasteAction.update();
                pasteAction.state.reset();
                int numItems = entry.getClipData().getItemCount();
                int i = 0;
                boolean hasText = false;
                // This first pass only checks whether any item has text; an empty clip, or one
                // without text items, leaves text null, so no callback runs.
                while (i < numItems) {
                    hasText = hasText || entry.getClipData().getItemAt(i).getText() != null;
                    i++;
                }
                String text = null;
                if (hasText) {
                    // Join the text of all items, one per line
                    StringBuilder builder = new StringBuilder();
                    int itemCount = entry.getClipData().getItemCount();
                    boolean appended = false;
                    for (int j = 0; j < itemCount; j++) {
                        // Items with null text are skipped without adding a separator, so the
                        // items a, null and b join to a and b separated by a single newline.
                        CharSequence itemText = entry.getClipData().getItemAt(j).getText();
                        if (itemText != null) {
                            if (appended) {
                                builder.append("\n");
                            }
                            builder.append(itemText);
                            appended = true;
                        }
                    }
                    text = builder.toString();
                }
                // finish runs before the paste callback, and the case returns TRUE even when
                // nothing was pasted.
                PasteFinisher.finish(pasteAction);
                if (text != null) {
                    pasteAction.pasteCallback.invoke(text);
                }
                return Boolean.TRUE;
            }
            case 19: {
                Alignment.Vertical vertical = (Alignment.Vertical) this.receiver;
                long parentSize = ((IntSize) p0).unbox_impl();
                LayoutDirection layoutDirection = (LayoutDirection) p1;
                // The low 32 bits of the packed IntSize hold the height; the vertical aligner
                // places zero-height content within it, and the result is masked into the low (y)
                // half, so x is 0. Example: an aligner that returns 50 for (0, 100) gives an
                // IntOffset with x 0 and y 50.
                return IntOffset.box_impl(IntOffset.constructor_impl(vertical.align(0, (int) (parentSize & 0xffffffffL)) & 0xffffffffL));
            }
            default: {
                Alignment alignment = (Alignment) this.receiver;
                IntSize size = (IntSize) p0;
                LayoutDirection layoutDirection = (LayoutDirection) p1;
                // Aligns zero-size content within size for the given layout direction, which
                // yields the offset of that point inside the area.
                long aligned = alignment.align_KFBX0sM(IntSize.Companion.getZero_YbymL2g(), size.unbox_impl(), layoutDirection);
                return IntOffset.box_impl(aligned);
            }
        }
    }
}
