/*
 * Describes the captured width and height to a Compose inspector: invoke sets the entry name and
 * writes both Dp values into its property list, then returns Unit.
 */
package unnamed;

import androidx.compose.ui.platform.InspectorInfo;
import androidx.compose.ui.platform.ValueElementSequence;
import androidx.compose.ui.unit.Dp;

public final class RequiredSizeInspector extends OneArgLambda implements UnaryFunction {
    final float $width;
    final float $height;

    public RequiredSizeInspector(float width, float height) {
        super(1);
        this.$width = width;
        this.$height = height;
    }

    @Override
    public final Object invoke(Object obj) {
        InspectorInfo info = (InspectorInfo)obj;
        info.setName("requiredSize");
        // Width goes through the helper first and height is chained onto its result, so the
        // properties appear in that order.
        ValueElementSequence values = info.getProperties();
        // Reports the two Dp values as "width" and "height" under the name "requiredSize".
        InspectorHelper.putDp(this.$width, values, "width", info)
                .set("height", Dp.box_impl(this.$height));
        return UnitResult.UNIT;
    }
}
