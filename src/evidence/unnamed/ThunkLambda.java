/*
 * Runs one of thirty no-argument actions chosen by `kind`, casting `target` to the type that
 * action needs. Most actions make a single call on the target and return its result. Kinds 0, 11,
 * 22 and 23 act only through side effects on the target and return Unit. Kind 20 builds a fresh
 * polymorphic serial descriptor on each call and binds it to a base class.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.compose.material3.DatePickerColors;
import androidx.compose.material3.DefaultTwoRowsTopAppBarOverride;
import androidx.compose.material3.DrawerState;
import androidx.compose.material3.LabelKt;
import androidx.compose.material3.ModalWideNavigationRailState;
import androidx.compose.material3.SearchBarKt;
import androidx.compose.material3.SearchBarState;
import androidx.compose.material3.SheetState;
import androidx.compose.material3.TwoRowsTopAppBarOverrideScope;
import androidx.compose.material3.internal.PredictiveBackState;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.CompositionLocalConsumerModifierNodeKt;
import androidx.compose.ui.node.DrawModifierNodeKt;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.platform.style.ShaderBrushSpan;

import com.app.dxf.ui.AppDialogsKt;

/**
 * Zero-argument callback. `kind` picks the action and fixes the type `target` must have.
 */
public final class ThunkLambda implements NoArgCallback {
    /**
     * Read only in invoke; any value outside 0 to 28 reaches the default branch, which casts the
     * target to SheetState.
     */
    public final int kind;
    /**
     * Its runtime type is checked only by the cast in the chosen branch, so a mismatch fails with
     * ClassCastException when invoke runs.
     */
    public final Object target;

    /**
     * Takes the target first and the kind second, the reverse of the field order.
     */
    public ThunkLambda(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // unnamed.NoArgCallback
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 asks Compose to redraw the node and has no result of its own.
                DrawableNode drawableNode = (DrawableNode) this.target;
                DrawModifierNodeKt.invalidateDraw(drawableNode);
                return UnitResult.INSTANCE;
            case 1:
                return ((LazyProvider) this.target).compute();
            case 2:
                return AppDialogsKt.readDownloadProgress((MutableFloatState) this.target);
            case 3:
                // Kind 3 fails with ClassCastException if the target is not an Object array.
                return SharedHelpers.listOfElements((Object[]) this.target);
            case 4:
                // Kinds 4, 5 and 26 just return the captured target.
                return (AnnotatedString) this.target;
            case 5:
                return (Rect) this.target;
            case 6:
                // Kind 6 reads the dismiss callback at call time, so a callback set after
                // construction is still used.
                DismissTarget dismissTarget = (DismissTarget) this.target;
                NoArgCallback onDismiss = dismissTarget.onDismiss;
                if (onDismiss != null) {
                    onDismiss.invoke();
                }
                // Reports true even when no dismiss callback is set.
                return Boolean.TRUE;
            case 7:
                return ((LegacyTextFieldState) this.target).layoutResult();
            case 8:
                // Kind 8 returns a new AxisValue on every call, always pairing the orientation
                // with zero.
                return new AxisValue((LayoutOrientation) this.target, 0.0f);
            case 9:
                return ((ValueFactory) this.target).create();
            case 10:
                return DatePickerColors.a((DatePickerColors) this.target);
            case 11:
                ((ActionScope) this.target).close();
                return UnitResult.INSTANCE;
            case 12:
                return DefaultTwoRowsTopAppBarOverride.j((TwoRowsTopAppBarOverrideScope) this.target);
            case 13:
                return DrawerState.c((DrawerState) this.target);
            case 14:
                // Kind 14 reads the duration scale from the scope's coroutine context at call
                // time, not at construction.
                return AnimationSupport.durationScale(((ComposeScope) this.target).getCoroutineContext());
            case 15:
                // Kind 15 takes the view from the holder's first slot and asks that view's context
                // for the input method service.
                Object systemService = ((View) ((DualSlotHolder) this.target).first).getContext().getSystemService("input_method");
                // Fails with NullPointerException if no input method service is returned, before
                // the cast.
                systemService.getClass();
                return (InputMethodManager) systemService;
            case 16:
                return LabelKt.b((ObjectRef) this.target);
            case 17:
                InputConnectionHost inputConnectionHost = (InputConnectionHost) this.target;
                // Kind 17 creates a new connection on each call; the false argument makes
                // BaseInputConnection treat the view as not being a full editor.
                return new BaseInputConnection(inputConnectionHost.view, false);
            case 18:
                return ModalWideNavigationRailState.b((ModalWideNavigationRailState) this.target);
            case 19:
                // A null result from build fails here and is never returned.
                return (BuiltArray) SharedHelpers.checkNotNullValue(((ArraySource) this.target).build());
            case 20:
                // Kind 20 builds a new descriptor on each call, of open kind with no type
                // parameters, and pairs it with the holder's base class.
                PolymorphicSerializerHolder serializerHolder = (PolymorphicSerializerHolder) this.target;
                OpenKind openKind = OpenKind.INSTANCE;
                DescriptorNode[] typeParameters = new DescriptorNode[0];
                ValueCallback builderAction = new IndexedLambda(serializerHolder, 29);
                DescriptorImpl polymorphicDescriptor = null;
                // Blank names and class kind are both rejected with the shown messages before any
                // descriptor is built.
                if (!TextChecks.isBlank("kotlinx.serialization.Polymorphic")) {
                    if (!openKind.equals(ClassKind.INSTANCE)) {
                        DescriptorBuilder descriptorBuilder = new DescriptorBuilder("kotlinx.serialization.Polymorphic");
                        // Lets the builder action add elements. The element count is read only
                        // after it runs.
                        builderAction.invoke(descriptorBuilder);
                        // The element count is the number of element names the builder holds once
                        // the builder action has finished.
                        polymorphicDescriptor = new DescriptorImpl("kotlinx.serialization.Polymorphic", openKind, descriptorBuilder.elementNames.size(), ArrayHelpers.asList(typeParameters), descriptorBuilder);
                    } else {
                        Failures.throwIllegalArgument("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
                    }
                } else {
                    Failures.throwIllegalArgument("Blank serial names are prohibited");
                }
                // The base class is read from the holder after the descriptor is built and is cast
                // to KClassRef.
                KClassRef baseClass = (KClassRef) serializerHolder.baseClass;
                return new ClassBoundDescriptor(polymorphicDescriptor, baseClass);
            case 21:
                return SaveableStateRegistryWrapper.a((SaveableStateRegistryWrapper) this.target);
            case 22:
                LifecycleHost lifecycleHost = (SavedStateHost) this.target;
                // Each call adds one more observer to the host's lifecycle.
                lifecycleHost.getLifecycle().addObserver(new LifecycleObserverImpl(lifecycleHost, 0));
                return UnitResult.INSTANCE;
            case 23:
                ConfigConsumerNode consumerNode = (ConfigConsumerNode) this.target;
                // Kind 23 reads the LOCAL_CONFIG composition local as seen from this node's
                // position in the tree.
                LocalConfig localConfig = (LocalConfig) CompositionLocalConsumerModifierNodeKt.currentValueOf(consumerNode, CompositionLocals.LOCAL_CONFIG);
                // The raw config is stored alongside the snapshot built from it, so both fields
                // change together.
                consumerNode.localConfig = localConfig;
                // Rebuilt from the current local on every call. A missing config clears the
                // snapshot.
                consumerNode.configSnapshot = localConfig != null ? new ConfigSnapshot(localConfig.first, localConfig.second, localConfig.third, localConfig.fourth) : null;
                return UnitResult.INSTANCE;
            case 24:
                return SearchBarKt.x((PredictiveBackState) this.target);
            case 25:
                return SearchBarState.a((SearchBarState) this.target);
            case 26:
                return this.target;
            case 27:
                DescriptorImpl descriptorImpl = (DescriptorImpl) this.target;
                // Kind 27 combines the descriptor with its type parameter descriptors, so two
                // descriptors whose type parameters differ are hashed from different inputs.
                return DescriptorHashing.hashOf(descriptorImpl, descriptorImpl.typeParameterDescriptors);
            case 28:
                return ShaderBrushSpan.a((ShaderBrushSpan) this.target);
            default:
                // Reached for kind 29 and for any value outside 0 to 28.
                return SheetState.b((SheetState) this.target);
        }
    }
}
