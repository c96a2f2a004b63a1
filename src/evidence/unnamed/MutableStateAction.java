/*
 * Pairs a MutableState with a kind number. invoke casts its argument to the type that kind expects
 * and either writes it straight into the state, returning UnitResult.UNIT, or passes state and
 * argument to a screen-level handler and returns that handler's result. Kinds 0 to 3 and any kind
 * outside 0 to 14 write directly; kinds 4 to 14 delegate.
 */
package unnamed;

import androidx.compose.material3.DateInputKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import com.app.dxf.k23.CustomProject;
import com.app.dxf.ui.ComponentDrawerKt;
import com.app.dxf.ui.FeedbackDialogKt;
import com.app.dxf.ui.HomeScreenKt;
import com.app.dxf.ui.K23ScreenKt;

import java.util.List;

public final class MutableStateAction implements UnaryFunction {
    public final int kind;
    public final MutableState state;

    public MutableStateAction(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj) {
        Object unit = UnitResult.UNIT;
        MutableState state = this.state;
        switch (this.kind) {
            case 0: {
                LayoutCoordinates coords = (LayoutCoordinates) obj;
                state.setValue(coords);
                return unit;
            }
            case 1: {
                LayoutCoordinates coords = (LayoutCoordinates) obj;
                state.setValue(coords);
                return unit;
            }
            case 2: {
                ChangeEvent event = (ChangeEvent) obj;
                Object value;
                // Stores second when useSecond is set, otherwise first; with useSecond true, first
                // is ignored whatever it holds.
                if (event.useSecond) {
                    value = event.second;
                } else {
                    value = event.first;
                }
                state.setValue(value);
                return unit;
            }
            case 3: {
                List list = (List) obj;
                // This is the only branch that checks for a null state; with no state it does
                // nothing and still returns UNIT.
                if (state != null) {
                    state.setValue(list);
                }
                return unit;
            }
            case 4: {
                LayoutCoordinates coords = (LayoutCoordinates) obj;
                return ComponentDrawerKt.trackPosition(state, coords);
            }
            case 5: {
                SemanticsPropertyReceiver receiver = (SemanticsPropertyReceiver) obj;
                return DateInputKt.c(state, receiver);
            }
            case 6: {
                String text = (String) obj;
                return FeedbackDialogKt.onTextChanged(state, text);
            }
            case 7: {
                String contact = (String) obj;
                return FeedbackDialogKt.onContactChanged(state, contact);
            }
            case 8: {
                CustomProject project = (CustomProject) obj;
                return HomeScreenKt.subjectProjectStateAction(state, project);
            }
            case 9: {
                String text = (String) obj;
                return HomeScreenKt.lowVoltageTextAction(state, text);
            }
            case 10: {
                Boolean flag = (Boolean) obj;
                return HomeScreenKt.lowVoltageFlagToggle(state, flag);
            }
            case 11: {
                String text = (String) obj;
                return HomeScreenKt.renameProjectInput(state, text);
            }
            case 12: {
                String text = (String) obj;
                return HomeScreenKt.customProjectNameInput(state, text);
            }
            case 13: {
                Boolean flag = (Boolean) obj;
                return K23ScreenKt.toggleFlagHandler(state, flag);
            }
            case 14: {
                LayoutCoordinates coords = (LayoutCoordinates) obj;
                return K23ScreenKt.updateInstanceProperty(state, coords);
            }
            // Any kind not listed above, negatives included, expects LayoutCoordinates; an
            // argument of another type gives a ClassCastException.
            default: {
                LayoutCoordinates coords = (LayoutCoordinates) obj;
                state.setValue(coords);
                return unit;
            }
        }
    }
}
