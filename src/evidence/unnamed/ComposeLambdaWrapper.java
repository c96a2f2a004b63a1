/*
 * Stores three captured objects, a change mask and a type tag. When called with a Composer and a
 * boxed Integer flags value, it switches on the tag to run one of fourteen composable calls,
 * casting the captured objects to that call's parameter types. The branches that call the renderer
 * classes, SaveableStateOwner or TextFieldHolder pass a mask derived from the stored one and
 * return the shared Unit value. The other branches pass the stored mask and the incoming flags
 * unchanged and return whatever the callee returns. The fields are plain Objects, so a tag that
 * does not match the stored objects fails only at invoke time, with a ClassCastException.
 */
package unnamed;

import android.view.View;

import androidx.compose.material3.ExposedDropdownMenu_androidKt;
import androidx.compose.material3.SegmentedButtonKt;
import androidx.compose.material3.TimePickerDialogKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.retain.RetainedValuesStoreRegistry;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Density;

import com.app.dxf.ui.HomeScreenKt;
import com.app.dxf.ui.LegalScreenKt;

public final class ComposeLambdaWrapper implements TwoArgFunction {
    public final int type;
    public final Object third;
    public final Object first;
    public final Object second;
    public final int changed;

    /**
     * Puts its first argument into third and its second into first, which is the order case 11 and
     * the default branch read back when they pass third ahead of first.
     */
    public ComposeLambdaWrapper(TwoArgFunction third, TwoArgFunction first, Object second, int changed, int type) {
        this.type = type;
        this.third = third;
        this.first = first;
        this.second = second;
        this.changed = changed;
    }

    /**
     * Stores the arguments in declaration order; type selects the branch in invoke, and changed is
     * the base mask for every branch.
     */
    public ComposeLambdaWrapper(Object first, Object second, Object third, int changed, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object flagsObj) {
        // Unboxing fails with a NullPointerException on null or a ClassCastException on a
        // non-Integer, even in branches that never use flags.
        int flags = ((Integer) flagsObj).intValue();
        // Computed once before the switch: the stored mask gets its lowest bit set before the
        // runtime adjusts it, and only the branches that return unit use the result.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        UnitResult unit = UnitResult.INSTANCE;
        int changed = this.changed;
        Object first = this.first;
        Object second = this.second;
        Object third = this.third;
        switch (this.type) {
            case 0:
                ColumnContent.render((ScopeReceiver) first, (Alignment) second, (TwoArgFunction) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            case 1:
                ContainerRenderer.render((Modifier) first, (Alignment) second, (ComposableAction3) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            case 2:
                return ComposableLambdaImpl.l((ComposableLambdaImpl) first, second, third, changed, (Composer) composerObj, flags);
            case 3:
                ItemRenderer.render((ItemScope) first, (Modifier) second, (ComposableAction3) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            case 4:
                ProgressRenderer.renderProgress((Modifier) first, (ProgressState) second, (TwoArgFunction) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            case 5:
                TopLevelRenderer.render((ActionScope) first, (SpanMeasurer) second, (ObjectSupplier) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            case 6:
                return ExposedDropdownMenu_androidKt.a((View) first, (Density) second, (ObjectSupplier) third, changed, (Composer) composerObj, flags);
            case 7:
                return HomeScreenKt.invokeProfileScreen((ObjectSupplier) first, (ObjectSupplier) second, (ObjectSupplier) third, changed, (Composer) composerObj, flags);
            case 8:
                ((SaveableStateOwner) first).SaveableStateProvider(second, (TwoArgFunction) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            case 9:
                return LegalScreenKt.renderLegalContent((String) first, (ObjectSupplier) second, (TwoArgFunction) third, changed, (Composer) composerObj, flags);
            case 10:
                return RetainedValuesStoreRegistry.b((RetainedValuesStoreRegistry) first, second, (TwoArgFunction) third, changed, (Composer) composerObj, flags);
            case 11:
                return SegmentedButtonKt.i((TwoArgFunction) third, (TwoArgFunction) first, (ItemShape) second, changed, (Composer) composerObj, flags);
            case 12:
                ((TextFieldHolder) first).render((Object[]) second, (OneArgFunction) third, (Composer) composerObj, updateChangedFlags);
                return unit;
            default:
                return TimePickerDialogKt.c((TwoArgFunction) third, (TwoArgFunction) first, (ComposableAction3) second, changed, (Composer) composerObj, flags);
        }
    }
}
