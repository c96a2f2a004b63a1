/*
 * Captures every argument of a top app bar call, including three Compose mask ints, plus a type
 * tag. When invoked with a Composer and a boxed Integer, it forwards them to one of three AppBarKt
 * functions and returns that function's result. Tags 0 and 1 read the second and third content as
 * TwoArgFunction. Any other tag, such as the 2 set by the second constructor, reads them as
 * ComposableAction3 and passes scopedContent first and firstContent fourth. The casts happen only
 * at invoke time, so a tag that does not match the stored content fails there with a
 * ClassCastException.
 */
package unnamed;

import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.TopAppBarColors;
import androidx.compose.material3.TopAppBarScrollBehavior;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

public final class TopAppBarComposable implements TwoArgFunction {
    public final int type;
    public final TwoArgFunction firstContent;
    public final Modifier modifier;
    /**
     * Typed as Invoker so one field can hold either content shape that the branches cast to.
     */
    public final Invoker secondContent;
    public final Invoker thirdContent;
    public final ComposableAction3 scopedContent;
    public final Alignment.Horizontal alignment;
    public final float firstHeight;
    public final float secondHeight;
    public final ScrollStateHolder scrollStateHolder;
    public final TopAppBarColors colors;
    public final TopAppBarScrollBehavior scrollBehavior;
    /**
     * These three masks are forwarded untouched to whichever AppBarKt function the tag picks.
     */
    public final int changed;
    public final int changed1;
    public final int defaultMask;

    /**
     * Stores the tag as given; only tags 0 and 1 read the TwoArgFunction contents this constructor
     * takes as TwoArgFunction.
     */
    public TopAppBarComposable(TwoArgFunction firstContent, Modifier modifier, TwoArgFunction secondContent, TwoArgFunction thirdContent, ComposableAction3 scopedContent, Alignment.Horizontal alignment, float firstHeight, float secondHeight, ScrollStateHolder scrollStateHolder, TopAppBarColors colors, TopAppBarScrollBehavior scrollBehavior, int changed, int changed1, int defaultMask, int type) {
        this.type = type;
        this.firstContent = firstContent;
        this.modifier = modifier;
        this.secondContent = secondContent;
        this.thirdContent = thirdContent;
        this.scopedContent = scopedContent;
        this.alignment = alignment;
        this.firstHeight = firstHeight;
        this.secondHeight = secondHeight;
        this.scrollStateHolder = scrollStateHolder;
        this.colors = colors;
        this.scrollBehavior = scrollBehavior;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaultMask = defaultMask;
    }

    /**
     * Fixes the tag at 2, so invoke always takes the default branch, and accepts ComposableAction3
     * for the second and third content.
     */
    public TopAppBarComposable(ComposableAction3 scopedContent, Modifier modifier, ComposableAction3 secondContent, TwoArgFunction firstContent, ComposableAction3 thirdContent, Alignment.Horizontal alignment, float firstHeight, float secondHeight, ScrollStateHolder scrollStateHolder, TopAppBarColors colors, TopAppBarScrollBehavior scrollBehavior, int changed, int changed1, int defaultMask) {
        this.type = 2;
        this.scopedContent = scopedContent;
        this.modifier = modifier;
        this.secondContent = secondContent;
        this.firstContent = firstContent;
        this.thirdContent = thirdContent;
        this.alignment = alignment;
        this.firstHeight = firstHeight;
        this.secondHeight = secondHeight;
        this.scrollStateHolder = scrollStateHolder;
        this.colors = colors;
        this.scrollBehavior = scrollBehavior;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaultMask = defaultMask;
    }

    @Override
    public final Object invoke(Object composerObj, Object flagsObj) {
        // The flags object is unboxed inside each branch, so a null or non-Integer value fails
        // there.
        switch (this.type) {
            case 0: {
                TwoArgFunction second = (TwoArgFunction) this.secondContent;
                TwoArgFunction third = (TwoArgFunction) this.thirdContent;
                return AppBarKt.J(this.firstContent, this.modifier, second, third, this.scopedContent, this.alignment, this.firstHeight, this.secondHeight, this.scrollStateHolder, this.colors, this.scrollBehavior, this.changed, this.changed1, this.defaultMask, (Composer) composerObj, ((Integer) flagsObj).intValue());
            }
            case 1: {
                TwoArgFunction second = (TwoArgFunction) this.secondContent;
                TwoArgFunction third = (TwoArgFunction) this.thirdContent;
                return AppBarKt.l(this.firstContent, this.modifier, second, third, this.scopedContent, this.alignment, this.firstHeight, this.secondHeight, this.scrollStateHolder, this.colors, this.scrollBehavior, this.changed, this.changed1, this.defaultMask, (Composer) composerObj, ((Integer) flagsObj).intValue());
            }
            default: {
                // Uses the same masks and flags as the other branches, but the argument order
                // becomes scopedContent, modifier, second, firstContent, third.
                ComposableAction3 second = (ComposableAction3) this.secondContent;
                ComposableAction3 third = (ComposableAction3) this.thirdContent;
                return AppBarKt.K(this.scopedContent, this.modifier, second, this.firstContent, third, this.alignment, this.firstHeight, this.secondHeight, this.scrollStateHolder, this.colors, this.scrollBehavior, this.changed, this.changed1, this.defaultMask, (Composer) composerObj, ((Integer) flagsObj).intValue());
            }
        }
    }
}
