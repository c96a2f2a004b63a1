package unnamed;

import androidx.compose.ui.layout.IntrinsicMeasurable;
import androidx.compose.ui.layout.IntrinsicMeasureScope;
import androidx.compose.ui.layout.Measurable;
import androidx.compose.ui.unit.Constraints;

public final class IntrinsicWidthModifier extends IntrinsicModifierBase {
    public IntrinsicMode intrinsicMode;
    public boolean enabled;

    @Override
    public final long measureFixedWidth(Measurable measurable, long j) {
        int i;
        // Fixes the width to the chosen intrinsic width at the max height, with negative values
        // clamped to 0.
        if (this.intrinsicMode == IntrinsicMode.Min) {
            i = measurable.minIntrinsicWidth(Constraints.getMaxHeight_impl(j));
        } else {
            i = measurable.maxIntrinsicWidth(Constraints.getMaxHeight_impl(j));
        }
        if (i < 0) {
            i = 0;
        }
        return Constraints.Companion.fixedWidth_OenEA2s(i);
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final int maxIntrinsicWidth(IntrinsicMeasureScope intrinsicMeasureScope, IntrinsicMeasurable intrinsicMeasurable, int i) {
        if (this.intrinsicMode == IntrinsicMode.Min) {
            return intrinsicMeasurable.minIntrinsicWidth(i);
        }
        return intrinsicMeasurable.maxIntrinsicWidth(i);
    }

    @Override
    public final int minIntrinsicWidth(IntrinsicMeasureScope intrinsicMeasureScope, IntrinsicMeasurable intrinsicMeasurable, int i) {
        if (this.intrinsicMode == IntrinsicMode.Min) {
            return intrinsicMeasurable.minIntrinsicWidth(i);
        }
        return intrinsicMeasurable.maxIntrinsicWidth(i);
    }
}
