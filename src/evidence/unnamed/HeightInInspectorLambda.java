/*
 * Fills an inspector entry named heightIn with the min and max Dp bounds captured at construction.
 * invoke expects an InspectorInfo and returns the unit result.
 */
package unnamed;

import androidx.compose.ui.platform.InspectorInfo;
import androidx.compose.ui.platform.ValueElementSequence;
import androidx.compose.ui.unit.Dp;

public final class HeightInInspectorLambda extends LambdaBase implements ValueCallback {
    final float $max;
    final float $min;

    public HeightInInspectorLambda(float min, float max) {
        super(1);
        this.$min = min;
        this.$max = max;
    }

    @Override // unnamed.ValueCallback
    public final Object invoke(Object obj) {
        InspectorInfo inspectorInfo = (InspectorInfo) obj;
        inspectorInfo.setName("heightIn");
        ValueElementSequence properties = inspectorInfo.getProperties();
        // setDpProperty gets min, the property sequence and the info, and max is then added as a
        // boxed Dp to the value it returns.
        InspectorUtils.setDpProperty(this.$min, properties, "min", inspectorInfo)
                .set("max", Dp.box_impl(this.$max));
        return UnitResult.INSTANCE;
    }
}
