/*
 * Combines many two-argument save and fold functions in one class: invoke switches on the kind
 * chosen at construction and hands its arguments, cast to the types that kind expects, to one
 * helper. Most kinds save a text, style or component state, with a SaverScope as the first
 * argument. Kind 13 reads an int, kind 19 packs a float with an orientation flag, and kinds 21 to
 * 23 fold over context elements to count, find or record thread-state elements. An argument of the
 * wrong type fails with ClassCastException.
 */
package unnamed;

import androidx.compose.material3.SearchBarState;
import androidx.compose.material3.SheetState;
import androidx.compose.material3.SliderState;
import androidx.compose.material3.SwipeToDismissBoxState;
import androidx.compose.material3.TopAppBarState;
import androidx.compose.material3.WideNavigationRailState;
import androidx.compose.material3.WideNavigationRailStateImpl;
import androidx.compose.runtime.saveable.SaverScope;
import androidx.compose.ui.text.EmojiSupportMatch;
import androidx.compose.ui.text.ParagraphStyle;
import androidx.compose.ui.text.PlatformParagraphStyle;
import androidx.compose.ui.text.SaversKt;
import androidx.compose.ui.text.Savers_androidKt;
import androidx.compose.ui.text.SpanStyle;
import androidx.compose.ui.text.TextLinkStyles;
import androidx.compose.ui.text.UrlAnnotation;
import androidx.compose.ui.text.VerbatimTtsAnnotation;
import androidx.compose.ui.text.input.TextFieldValue;
import androidx.compose.ui.text.style.LineBreak;
import androidx.compose.ui.text.style.LineHeightStyle;
import androidx.compose.ui.text.style.TextMotion;

public final class SaverFactory implements TwoArgFunction {
    /**
     * Selects the branch in invoke; kinds 0 to 24 each have a case, and any other value uses the
     * WideNavigationRailState branch.
     */
    public final int kind;

    public SaverFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case  0: return SaversKt.O((SaverScope) first, (LineHeightStyle.Alignment) second);
            case  1: return SaversKt.R((SaverScope) first, (LineHeightStyle.Trim) second);
            case  2: return SaversKt.V((SaverScope) first, (LineHeightStyle.Mode) second);
            case  3: return SaversKt.r((SaverScope) first, (VerbatimTtsAnnotation) second);
            case  4: return SaversKt.e0((SaverScope) first, (ParagraphStyle) second);
            case  5: return SaversKt.H((SaverScope) first, (UrlAnnotation) second);
            case  6: return SaversKt.j((SaverScope) first, (SpanStyle) second);
            case  7: return SaversKt.s((SaverScope) first, (TextLinkStyles) second);
            case  8: return Savers_androidKt.d((SaverScope) first, (PlatformParagraphStyle) second);
            case  9: return Savers_androidKt.i((SaverScope) first, (EmojiSupportMatch) second);
            case 10: return Savers_androidKt.g((SaverScope) first, (LineBreak) second);
            case 11: return Savers_androidKt.e((SaverScope) first, (TextMotion) second);
            case 12: return Savers_androidKt.c((SaverScope) first, (TextMotion.Linearity) second);
            // Kind 13 ignores the scope and saves only the current int value, boxed as an Integer.
            case 13: return Integer.valueOf(((IntStateHolder) second).state.getIntValue());
            case 14: return ((SearchBarState.Companion) null).a((SaverScope) first, (SearchBarState) second);
            case 15: return ((SheetState.Companion) null).c((SaverScope) first, (SheetState) second);
            case 16: return ((SliderState.Companion) null).b((SaverScope) first, (SliderState) second);
            case 17: return ((SwipeToDismissBoxState.Companion) null).d((SaverScope) first, (SwipeToDismissBoxState) second);
            case 18: return ((SwipeToDismissBoxState.Companion) null).b((SaverScope) first, (SwipeToDismissBoxState) second);
            case 19: {
                    OrientedFloatState state = (OrientedFloatState) second;
                    // The saved form holds the float value, plus true when the orientation is
                    // Vertical and false for any other orientation.
                    return SavedValues.pack(state.value.getFloatValue(), ((LayoutOrientation) state.orientation.getValue()) == LayoutOrientation.Vertical);
                }
            case 20: return TextFieldValue.a((SaverScope) first, (TextFieldValue) second);
            case 21: {
                    ContextElement operation = (ContextElement) second;
                    // Counts thread-state elements, and other elements pass the accumulator
                    // through unchanged. An accumulator of 0 returns the element itself, a
                    // non-Integer accumulator counts as 1 and gives 2, and n gives n + 1. Starting
                    // from 0, three matches therefore give the element, then 2, then 3.
                    if (!(operation instanceof ThreadStateElement)) {
                        return first;
                    }
                    Integer count = null;
                    if (first instanceof Integer) count = (Integer) first;
                    int num = count != null ? (int) count : 1;
                    return num == 0 ? operation : num + 1;
                }
            case 22: {
                    ThreadStateElement found;
                    ThreadStateElement current = (ThreadStateElement) first;
                    ContextElement operation = (ContextElement) second;
                    // Keeps the first thread-state element found: once current is non-null it is
                    // returned unchanged, so later elements are ignored.
                    if (current != null) {
                        found = current;
                    } else {
                        found = operation instanceof ThreadStateElement ? (ThreadStateElement) operation : null;
                    }
                    return found;
                }
            case 23: {
                    ThreadStateSnapshot snapshot = (ThreadStateSnapshot) first;
                    ContextElement operation = (ContextElement) second;
                    if (!(operation instanceof ThreadStateElement)) return snapshot;
                    ThreadStateElement element = (ThreadStateElement) operation;
                    // Switches the element to the snapshot's context and stores the old state it
                    // returns and the element at the same index of two parallel arrays, then moves
                    // index on by one. At index 0 both go into slot 0 and index becomes 1, so the
                    // arrays must have room or the store throws ArrayIndexOutOfBoundsException.
                    Object oldState = element.updateThreadContext(snapshot.context);
                    Object[] values = snapshot.values;
                    int index = snapshot.index;
                    values[index] = oldState;
                    ThreadStateElement[] elements = snapshot.elements;
                    snapshot.index = index + 1;
                    elements[index] = element;
                    return snapshot;
                }
            case 24: return TopAppBarState.a((SaverScope) first, (TopAppBarState) second);
            default: return ((WideNavigationRailStateImpl.Companion) null).a((SaverScope) first, (WideNavigationRailState) second);
        }
    }
}
