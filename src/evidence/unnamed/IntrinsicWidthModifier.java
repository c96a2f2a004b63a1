/*
 * Fixes a child's width to one of its intrinsic widths, chosen by intrinsicMode. measureFixedWidth
 * asks for that intrinsic at the incoming max height and returns constraints fixed to that width.
 * Both intrinsic-width queries give the same chosen value, so a parent sees one width whichever it
 * asks for.
 */
package unnamed;

import androidx.compose.ui.layout.IntrinsicMeasurable;
import androidx.compose.ui.layout.IntrinsicMeasureScope;
import androidx.compose.ui.layout.Measurable;
import androidx.compose.ui.unit.Constraints;

public final class IntrinsicWidthModifier extends IntrinsicModifierBase {
    /**
     * Min selects the min intrinsic width; any other value, including null, selects the max.
     */
    public IntrinsicMode intrinsicMode;
    public boolean enabled;

    @Override
    public final long measureFixedWidth(Measurable measurable, long constraints) {
        int width;
        // Fixes the width to the chosen intrinsic width at the max height, with negative values
        // clamped to 0.
        if (this.intrinsicMode == IntrinsicMode.Min) {
            width = measurable.minIntrinsicWidth(Constraints.getMaxHeight_impl(constraints));
        } else {
            width = measurable.maxIntrinsicWidth(Constraints.getMaxHeight_impl(constraints));
        }
        if (width < 0) {
            width = 0;
        }
        // For example, an intrinsic width of 120 gives constraints fixed at exactly 120.
        return Constraints.Companion.fixedWidth_OenEA2s(width);
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final int maxIntrinsicWidth(IntrinsicMeasureScope intrinsicMeasureScope, IntrinsicMeasurable intrinsicMeasurable, int height) {
        if (this.intrinsicMode == IntrinsicMode.Min) {
            return intrinsicMeasurable.minIntrinsicWidth(height);
        }
        return intrinsicMeasurable.maxIntrinsicWidth(height);
    }

    /**
     * Returns the same mode-chosen value as maxIntrinsicWidth, not always the min.
     */
    @Override
    public final int minIntrinsicWidth(IntrinsicMeasureScope intrinsicMeasureScope, IntrinsicMeasurable intrinsicMeasurable, int height) {
        if (this.intrinsicMode == IntrinsicMode.Min) {
            return intrinsicMeasurable.minIntrinsicWidth(height);
        }
        return intrinsicMeasurable.maxIntrinsicWidth(height);
    }
}
