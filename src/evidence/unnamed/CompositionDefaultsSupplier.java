/*
 * Supplies one fixed value per instance: invoke switches on the kind given at construction and
 * returns the matching value, mostly by calling a library or app helper, so one class can serve as
 * many different no-argument producers. Each call runs the branch again instead of caching a
 * result. Kinds 26 and 28 never return a value and throw instead, and any kind outside 0 to 28
 * falls to the default branch.
 */
package unnamed;

import androidx.compose.material3.AlertDialogKt;
import androidx.compose.material3.AppBarDslKt;
import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.BottomAppBarDefaults;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.DateInputKt;
import androidx.compose.material3.DatePickerKt;
import androidx.compose.material3.DefaultSingleRowTopAppBarOverride;
import androidx.compose.material3.InteractiveComponentSizeKt;
import androidx.compose.material3.internal.AccessibilityServiceStateProvider_androidKt;
import androidx.compose.material3.internal.BasicEdgeToEdgeDialog_androidKt;
import androidx.compose.runtime.ComputedProvidableCompositionLocal;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.retain.LocalRetainedValuesStoreKt;
import androidx.compose.runtime.retain.ManagedRetainedValuesStoreKt;
import androidx.compose.runtime.tooling.CompositionErrorContextKt;
import androidx.compose.runtime.tooling.InspectionTablesKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.SolidColor;

import com.app.dxf.ui.AppDialogsKt;
import com.app.dxf.ui.HomeScreenKt;

public final class CompositionDefaultsSupplier implements ObjectSupplier {
    /**
     * Selects the branch in invoke and is fixed for the life of the object; each value from 0 to
     * 28 has its own case, and any other value, negatives included, uses the default branch.
     */
    public final int kind;

    public CompositionDefaultsSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case  0: return AccessibilityServiceStateProvider_androidKt.d();
            case  1: return AlertDialogKt.b();
            case  2: return AppBarDslKt.a();
            case  3: return AppBarKt.t();
            case  4: return AppBarKt.n();
            case  5: return AppDialogsKt.emptyActionUnit();
            case  6: return AppDialogsKt.emptyActionResult();
            // Builds a new SolidColor brush from a packed ARGB int on every call, so two calls
            // never return the same instance.
            case  7: return new SolidColor(ColorKt.Color(1308617531), null);
            case  8: return BasicEdgeToEdgeDialog_androidKt.a();
            // Kind 9 yields null, so any caller using this kind must handle a null result.
            case  9: return null;
            case 10: return BottomAppBarDefaults.a();
            case 11: return ColorSchemeKt.b();
            case 12: return ColorSchemeKt.a();
            case 13: return CompositionErrorContextKt.a();
            case 14: return ComputedProvidableCompositionLocal.a();
            case 15: return DateInputKt.a();
            case 16: return DatePickerKt.F();
            case 17: return DefaultSingleRowTopAppBarOverride.c();
            case 18: return Boolean.TRUE;
            case 19: return UnitResult.INSTANCE;
            case 20: return HomeScreenKt.projectMenuAction();
            case 21: return HomeScreenKt.profileLinkContent();
            case 22: {
                // reading the holder makes sure its class is initialised first
                ProvidableCompositionLocal local = AppCompositionLocals.local;
                return LocalDefault.INSTANCE;
            }
            case 23: return InspectionTablesKt.a();
            case 24: return InteractiveComponentSizeKt.b();
            case 25: return InteractiveComponentSizeKt.a();
            // Kinds 26 and 28 have no value to give: invoke throws IllegalStateException for them,
            // so these kinds never return normally.
            case 26: throw new IllegalStateException("CompositionLocal LocalLifecycleOwner not present");
            case 27: return LocalRetainedValuesStoreKt.b();
            case 28: throw new IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present");
            // Any kind above 28 or below 0 ends here.
            default: return ManagedRetainedValuesStoreKt.a();
        }
    }
}
