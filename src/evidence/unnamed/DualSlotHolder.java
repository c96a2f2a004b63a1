/*
 * Holds two untyped slots whose meaning changes with the method called: span building over a
 * CharSequence, lazy-list snap offsets, input method manager lookup, typeface result delivery and
 * an indirect-input state reset. Each method casts first and second to the types it expects, so an
 * instance is only usable with the methods that match how it was constructed. Some methods also
 * write the slots: applySpan creates its holder on first use, resolveInputMethodManager caches the
 * manager and clearIndirectChange clears second.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.compose.ui.input.pointer.util.VelocityTracker1D;
import androidx.compose.ui.unit.Density;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

// Two general-purpose slots whose contents depend on the constructor used.
public class DualSlotHolder implements OffsetCalculator, ViewAccess, AnchorProvider, SnapCalculator {
    /**
     * Public and mutable; applySpan, resolveInputMethodManager and clearIndirectChange replace
     * these values as well as read them.
     */
    public Object first;
    public Object second;

    @Override
    public void reset() {
    }

    @Override
    public Object getSpannable() {
        return (SpannableHolder) first;
    }

    @Override
    public boolean applySpan(CharSequence text, int start, int end, SpanRequest spanRequest) {
        // When bit value 4 is set in the request flags, it reports success without creating a
        // holder or adding a span.
        if ((spanRequest.flags & 4) > 0) {
            return true;
        }
        // The holder is created on the first span only, reusing the text if it is already
        // Spannable and otherwise copying it. Later calls add spans to that same holder and ignore
        // their own text argument.
        if (first == null) {
            Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
            first = new SpannableHolder(spannable);
        }
        SpanWrapper span = new SpanWrapper(spanRequest);
        ((SpannableHolder) first).setSpan(span, start, end, 33);
        return true;
    }

    @Override
    public float calculateApproachOffset(float velocity, float decayOffset) {
        float abs = Math.abs(decayOffset);
        ListLayoutInfo info = ((LazyListItemState) first).layoutInfo();
        boolean empty = ((LazyListSection) info).visibleItems.isEmpty();
        // Integer mean of the visible item sizes, truncated by integer division, or 0 when nothing
        // is visible; sizes 100 and 151 give 125.
        int average = 0;
        if (!empty) {
            List items = ((LazyListSection) info).visibleItems;
            int size = items.size();
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                average += ((LazyListEntry) iterator.next()).size;
            }
            average /= size;
        }
        // The offset is reduced by that mean, never below zero, and the sign is restored. For
        // example, decayOffset = -300 with mean 125 gives -175.
        float diff = abs - average;
        float clamped = diff < 0.0F ? 0.0F : diff;
        return Math.signum(decayOffset) * clamped;
    }

    @Override
    public float calculateSnapOffset(float velocity) {
        LazyListItemState state = (LazyListItemState) this.first;
        List items = ((LazyListSection) state.layoutInfo()).visibleItems;
        SnapPositionCalculator calculator = (SnapPositionCalculator) this.second;
        int size = items.size();
        int direction = 0;
        float after = Float.POSITIVE_INFINITY;
        float before = Float.NEGATIVE_INFINITY;
        // For each visible item not marked to skip, distance is its offset minus the snap position
        // the calculator wants. before keeps the closest distance at or below 0 and after the
        // closest at or above 0; a distance of exactly 0 sets both.
        for (int index = 0; index < size; index++) {
            LazyListElement item = (LazyListElement) items.get(index);
            SnapEntry entry;
            if (item instanceof SnapEntry) {
                entry = (SnapEntry) item;
            } else {
                entry = null;
            }
            if (entry == null || !entry.shouldSkip()) {
                int viewportSize = ValueEquality.mainAxisViewportSize(state.layoutInfo());
                // The start offset is negated so the calculator receives the padding before
                // content as a positive amount.
                int beforePadding = -((LazyListSection) state.layoutInfo()).viewportStartOffset;
                int afterPadding = ((LazyListSection) state.layoutInfo()).afterContentPadding;
                int itemSize = ((LazyListEntry) item).size;
                LazyListEntry listEntry = (LazyListEntry) item;
                float distance = (float) listEntry.offset - calculator.position(viewportSize, itemSize, beforePadding, afterPadding, listEntry.index, ((LazyListSection) state.layoutInfo()).totalItemsCount);
                if (distance <= 0.0F && distance > before) {
                    before = distance;
                }
                if (distance >= 0.0F && distance < after) {
                    after = distance;
                }
            }
        }
        Density density = ((LazyListSection) state.layoutInfoState.getValue()).density;
        // Direction stays 0 when the speed is below the minimum threshold converted to pixels, and
        // is otherwise 1 for positive velocity and 2 for negative.
        if (!(Math.abs(velocity) < density.toPx_0680j_4(SnapThresholds.MIN_VELOCITY))) {
            if (velocity > 0.0F) {
                direction = 1;
            } else {
                direction = 2;
            }
        }
        // Direction 0 takes the nearer of after and before, with ties going to after; 1 takes
        // after; 2 keeps before. For after 40 and before -30, a slow fling gives -30 and a fast
        // positive fling gives 40.
        if (direction == 0) {
            if (Math.abs(after) <= Math.abs(before)) {
                before = after;
            }
        } else if (direction != 1) {
            if (direction != 2) {
                before = 0.0F;
            }
        } else {
            before = after;
        }
        // An infinity here means no item qualified on the chosen side, and 0 is returned instead;
        // for example, a fast positive fling with every item behind the snap point.
        if (before == Float.POSITIVE_INFINITY || before == Float.NEGATIVE_INFINITY) {
            return 0.0F;
        }
        return before;
    }

    public InputMethodManager getInputMethodManager() {
        // Resolves through the lazy value the View constructor puts in second, so the manager is
        // fetched on the first call and not at construction.
        return (InputMethodManager) ((LazyValue) second).getValue();
    }

    public void handleTypefaceResult(FontLoadResult fontLoadResult) {
        CallbackExecutor executor = (CallbackExecutor) second;
        FontCallback callback = (FontCallback) first;
        int resultCode = fontLoadResult.resultCode;
        // Result code 0 sends the typeface to the callback and any other code sends the code
        // itself; both are handed to the executor instead of calling the callback directly.
        if (resultCode == 0) {
            Typeface typeface = fontLoadResult.typeface;
            executor.execute(new TypefaceHolder(0, callback, typeface));
            return;
        }
        executor.execute(new ResultCallback(callback, resultCode));
    }

    public InputMethodManager resolveInputMethodManager() {
        // After the first lookup through the view's context, the manager is cached in second, so
        // later calls skip the system-service lookup.
        InputMethodManager manager = (InputMethodManager) second;
        if (manager == null) {
            manager = (InputMethodManager) ((View) first).getContext().getSystemService("input_method");
            second = manager;
        }
        return manager;
    }

    public void clearIndirectChange() {
        // Acts only when second is set: it clears it and then updates the node, so repeated calls
        // do nothing until second is set again.
        if (second != null) {
            second = null;
            ((IndirectInputNode) first).updateState(true);
        }
    }

    public DualSlotHolder(View view) {
        this.first = view;
        InstanceCallback callback = new InstanceCallback(this, 15);
        this.second = Coroutines.lazy(LazyMode.NONE, callback);
    }

    public DualSlotHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public DualSlotHolder() {
    }

    public DualSlotHolder(Object first) {
        this.first = first;
    }

    /**
     * Kind 9 gives two empty LinkedHashMaps; any other value gives two VelocityTracker1D
     * instances, each built with true.
     */
    public DualSlotHolder(int kind) {
        switch (kind) {
            case 9:
                this.first = new LinkedHashMap<>();
                this.second = new LinkedHashMap<>();
                return;
            default:
                this.first = new VelocityTracker1D(true);
                this.second = new VelocityTracker1D(true);
                return;
        }
    }
}
