/*
 * Wraps a SliderState as a one-argument callback: kind picks which SliderKt helper receives the
 * argument, and invoke returns that helper's result unchanged.
 */
package unnamed;

import androidx.compose.material3.SliderKt;
import androidx.compose.material3.SliderState;
import androidx.compose.ui.unit.IntSize;

public final class SliderStateAction implements UnaryFunction {
    public final int kind;
    public final SliderState state;

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 expects an IntSize. Any other kind expects a Float value.
        switch (this.kind) {
            case 0: {
                IntSize size = (IntSize) obj;
                return SliderKt.r(this.state, size);
            }
            default: {
                Float newValue = (Float) obj;
                return SliderKt.w(this.state, newValue);
            }
        }
    }

    /**
     * The constructor takes the state before the kind. An argument of the wrong type for the kind
     * makes invoke throw ClassCastException.
     */
    public SliderStateAction(SliderState sliderState, int kind) {
        this.kind = kind;
        this.state = sliderState;
    }
}
