package unnamed;

import androidx.compose.ui.platform.InspectorInfo;
import androidx.compose.ui.platform.ValueElementSequence;
import androidx.compose.ui.unit.Dp;

public final class RequiredSizeInspector extends OneArgLambda implements UnaryFunction {
    final float $$v$c$androidx_compose_ui_unit_Dp$_width$0$inlined;
    final float $$v$c$androidx_compose_ui_unit_Dp$_height$0$inlined;

    public RequiredSizeInspector(float width, float height) {
        super(1);
        this.$$v$c$androidx_compose_ui_unit_Dp$_width$0$inlined = width;
        this.$$v$c$androidx_compose_ui_unit_Dp$_height$0$inlined = height;
    }

    @Override
    public final Object invoke(Object obj) {
        InspectorInfo info = (InspectorInfo)obj;
        info.setName("requiredSize");
        ValueElementSequence values = info.getProperties();
        // Reports the two Dp values as "width" and "height" under the name "requiredSize".
        InspectorHelper.putDp(this.$$v$c$androidx_compose_ui_unit_Dp$_width$0$inlined, values, "width", info)
                .set("height", Dp.box_impl(this.$$v$c$androidx_compose_ui_unit_Dp$_height$0$inlined));
        return UnitResult.UNIT;
    }
}
