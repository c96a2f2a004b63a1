/*
 * Packs many unrelated zero-argument callbacks into one class. Each instance holds a kind number,
 * a target and an argument, and invoke switches on kind: it casts both values to the types that
 * branch expects, then either forwards them to a library or app function or runs a small inline
 * action. Kinds 0 to 28 have their own branches, and any other value falls to the default branch,
 * which sends a text classification's intent. Inline branches that only cause side effects return
 * UnitResult.UNIT. Any throwable raised inside, checked or not, reaches the caller unchanged
 * through sneakyThrow.
 */
package unnamed;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.textclassifier.TextClassification;

import androidx.compose.material3.AppBarMenuState;
import androidx.compose.material3.ClickableAppBarItem;
import androidx.compose.material3.DefaultModalWideNavigationRailOverride;
import androidx.compose.material3.DrawerState;
import androidx.compose.material3.DrawerValue;
import androidx.compose.material3.ModalWideNavigationRailOverrideScope;
import androidx.compose.material3.NavigationDrawerKt;
import androidx.compose.material3.SwipeToDismissBoxKt;
import androidx.compose.material3.SwipeToDismissBoxValue;
import androidx.compose.material3.TooltipState;
import androidx.compose.material3.internal.AnchoredDraggableState;
import androidx.compose.material3.internal.AnimatedShapeKt;
import androidx.compose.material3.internal.BasicTooltipKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.ControlledComposition;
import androidx.compose.runtime.MovableContentStateReference;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.NextFrameEndCallbackQueue;
import androidx.compose.runtime.Recomposer;
import androidx.compose.runtime.State;
import androidx.compose.runtime.retain.RetainKt;
import androidx.compose.runtime.retain.RetainedValueHolder;
import androidx.compose.runtime.retain.RetainedValuesStore;
import androidx.compose.runtime.saveable.SaveableStateHolder;
import androidx.compose.runtime.saveable.SaveableStateRegistry;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import androidx.compose.runtime.tooling.CompositionErrorContextImpl;
import androidx.compose.ui.graphics.drawscope.ContentDrawScope;
import androidx.compose.ui.graphics.drawscope.DrawScope;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.PinnableContainerKt;
import androidx.compose.ui.node.CompositionLocalConsumerModifierNodeKt;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextRange;
import androidx.compose.ui.text.input.TextFieldValue;
import androidx.compose.ui.unit.IntOffset;
import androidx.compose.ui.unit.IntOffsetKt;

import com.app.dxf.remote.RemoteState;
import com.app.dxf.ui.FeedbackDialogKt;
import com.app.dxf.ui.TeachingDialog;
import com.app.dxf.ui.TeachingUiKt;

// Zero-argument callback whose behaviour is selected by kind.
public final class DeferredAction implements ObjectSupplier {
    /**
     * Chosen once at construction and read on each invoke; a value outside 0 to 28, negatives
     * included, selects the default branch, so target and argument must then be a Context and a
     * TextClassification.
     */
    public final int kind;
    /**
     * Target and argument are untyped and are only cast inside invoke, so a pair that does not
     * match the kind fails with ClassCastException when the callback runs, not when it is built.
     */
    public final Object target;
    public final Object argument;

    public DeferredAction(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // The catch-all wraps the whole switch so that checked exceptions can leave invoke without
        // being declared, such as a CanceledException from the plain send on the pre-34 path of
        // the default branch.
        try {
            int kind = this.kind;
            UnitResult unit = UnitResult.UNIT;
            Object argument = this.argument;
            Object target = this.target;
            switch (kind) {
                case 0:
                    return AnchoredDraggableState.e((AnchoredDraggableState) target, argument);
                case 1:
                    ((ValueRef) target).element = ((ObjectSupplier) argument).invoke();
                    return unit;
                case 2:
                    {
                        ((ListItemHost) target).acceptItem(argument);
                        return unit;
                    }
                case 3:
                    return AnimatedShapeKt.a((ListItemHost) target, (ScopeArgument) argument);
                case 4:
                    {
                        // Recomputes the outline from the shape at the scope's current size and
                        // layout direction, replacing any earlier cached outline, so it follows
                        // size changes on each draw.
                        OutlineCache cache = (OutlineCache) target;
                        DrawScope scope = (ContentDrawScope) argument;
                        cache.outline = cache.shape.createOutline_Pq9zytI(scope.getSize_NH_jbRc(), scope.getLayoutDirection(), scope);
                        return unit;
                    }
                case 5:
                    {
                        TextFieldValue query = (TextFieldValue) target;
                        MutableState holder = (MutableState) argument;
                        // Writes the new value only when the selection or the composition range
                        // differs from the stored one. The text itself is not compared: a query
                        // with new text but the same selection and composition leaves the state
                        // untouched.
                        if (!TextRange.equals_impl0(query.getSelection_d9O1mEE(),
                                ((TextFieldValue) holder.getValue()).getSelection_d9O1mEE())
                                || !ValueEquality.equal(query.getComposition_MzsxiRA(),
                                ((TextFieldValue) holder.getValue()).getComposition_MzsxiRA())) {
                            holder.setValue(query);
                        }
                        return unit;
                    }
                case 6:
                    {
                        TextFieldHolder holder = (TextFieldHolder) target;
                        AnnotatedString text = (AnnotatedString) argument;
                        // A null holder skips all transformation and the argument text is returned
                        // as given.
                        if (holder != null) {
                            SnapshotStateList listeners = holder.listeners;
                            // With listeners present, each one in list order receives the same
                            // TextTransformer, so later listeners see the edits of earlier ones.
                            // The transformer's final text becomes holder.text; with no listeners,
                            // holder.text is written back as it was.
                            boolean empty = listeners.isEmpty();
                            AnnotatedString transformed = holder.text;
                            if (!empty) {
                                TextTransformer transformer = new TextTransformer(transformed);
                                int size = listeners.size();
                                for (int index = 0; index < size; index++) {
                                    ((UnaryFunction) listeners.get(index)).invoke(transformer);
                                }
                                transformed = transformer.text;
                            }
                            holder.text = transformed;
                            // Returns the transformed text when non-null, otherwise the argument;
                            // for example, holder.text null and no listeners gives back the
                            // argument.
                            if (transformed != null) {
                                text = transformed;
                            }
                        }
                        return text;
                    }
                case 7:
                    return BasicTooltipKt.c((ComposeScope) target, (TooltipState) argument);
                case 8:
                    return ClickableAppBarItem.c((ClickableAppBarItem) target, (AppBarMenuState) argument);
                case 9:
                    return ComposerImpl.f((ComposerImpl) target, (MovableContentStateReference) argument);
                case 10:
                    return CompositionErrorContextImpl.b((CompositionErrorContextImpl) target, argument);
                case 11:
                    return DefaultModalWideNavigationRailOverride.f((ListItemHost) target, (ModalWideNavigationRailOverrideScope) argument);
                case 12:
                    return DefaultModalWideNavigationRailOverride.g((ComposeScope) target, (ModalWideNavigationRailOverrideScope) argument);
                case 13:
                    return DefaultModalWideNavigationRailOverride.e((ComposeScope) target, (RailOverrideArgument) argument);
                case 14:
                    {
                        ActionHolder actionHolder = (ActionHolder) target;
                        ActionScope scope = (ActionScope) argument;
                        // Runs the holder's action with the scope and discards its result,
                        // returning UNIT.
                        actionHolder.action.invoke(scope);
                        return unit;
                    }
                case 15:
                    // The argument supplies the coordinates lazily at call time; the measured
                    // position is rounded to an IntOffset and boxed so it fits the Object return.
                    return IntOffset.box_impl(IntOffsetKt.round_k_4lQ0M(((SpanMeasurer) target)
                            .measure((LayoutCoordinates) ((ObjectSupplier) argument).invoke())));
                case 16:
                    return FeedbackDialogKt.dismissFeedback((ObjectSupplier) target, (MutableState) argument);
                case 17:
                    ((ValueRef) target).element = CompositionLocalConsumerModifierNodeKt.currentValueOf((LocalConsumerNode) argument,
                            PinnableContainerKt.getLocalPinnableContainer());
                    return unit;
                case 18:
                    {
                        State state = (State) target;
                        LazyGridHost host = (LazyGridHost) argument;
                        // The builder is read from the state at invoke time, not captured earlier,
                        // and a provider is built over the host's nearest range and that builder
                        // before all three go into the frame.
                        LazyListBuilder builder = (LazyListBuilder) state.getValue();
                        androidx.compose.foundation.lazy.layout.c provider = new androidx.compose.foundation.lazy.layout.c((IndexRange) host.scrollPosition.nearestRangeState.getValue(),
                                builder);
                        return new LazyItemFrame(host, builder, provider);
                    }
                case 19:
                    {
                        State state = (State) target;
                        LazyRangeScope lazyScope = (LazyRangeScope) argument;
                        // Same pattern as the branch above, with the range state read now and the
                        // nearest range taken from the scope.
                        LazyRangeState rangeState = (LazyRangeState) state.getValue();
                        androidx.compose.foundation.lazy.layout.c provider = new androidx.compose.foundation.lazy.layout.c(lazyScope.getNearestRange$foundation(),
                                rangeState);
                        return new LazyRangeFrame(lazyScope, rangeState, provider);
                    }
                case 20:
                    {
                        SaveableStateRegistry registry = (SaveableStateRegistry) target;
                        SaveableStateHolder holder = (SaveableStateHolder) argument;
                        // Pairs the registry and holder under the default content key.
                        return new SaveableRegistryHolder(registry, ContentKeyHolder.DEFAULT_KEY, holder);
                    }
                case 21:
                    return NavigationDrawerKt.c((DrawerState) target, (MutableFloatState) argument);
                case 22:
                    {
                        DrawerValue value = (DrawerValue) target;
                        // This branch and branch 27 pass argument first and target second, the
                        // reverse of the other forwarding branches.
                        return NavigationDrawerKt.x((UnaryFunction) argument, value);
                    }
                case 23:
                    return NextFrameEndCallbackQueue.a((NextFrameEndCallbackQueue) target, (ObjectSupplier) argument);
                case 24:
                    return Recomposer.e((RecomposeSession) target, (ControlledComposition) argument);
                case 25:
                    return RemoteState.launchForegroundWork((RemoteHost) target, (Context) argument);
                case 26:
                    return RetainKt.a((RetainedValueHolder) target, (RetainedValuesStore) argument);
                case 27:
                    {
                        SwipeToDismissBoxValue swipeState = (SwipeToDismissBoxValue) target;
                        return SwipeToDismissBoxKt.e((UnaryFunction) argument, swipeState);
                    }
                case 28:
                    return TeachingUiKt.selectTeachingDialog((UnaryFunction) target, (TeachingDialog) argument);
                default:
                    {
                        Context context = (Context) target;
                        TextClassification classification = (TextClassification) argument;
                        String text = classification.getText();
                        // The request code is the hash of the classification text, or 0 when the
                        // text is null, so equal texts share one request code.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, text != null ? text.hashCode() : 0,
                                classification.getIntent(), 201326592);
                        // On API 34 and above the intent is sent with basic activity options
                        // passed through withBackgroundActivityStart, and a CanceledException is
                        // only logged. Below 34 the plain send is used, and its CanceledException
                        // leaves through the outer catch.
                        if (Build.VERSION.SDK_INT >= 34) {
                            try {
                                pendingIntent.send(ActivityOptionsHelper.withBackgroundActivityStart(ActivityOptions.makeBasic()).toBundle());
                            } catch (PendingIntent.CanceledException ce) {
                                Log.e("TextClassification",
                                        "error sending pendingIntent: " + pendingIntent + " error: " + ce);
                            }
                        } else {
                            pendingIntent.send();
                        }
                        return unit;
                    }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws; the throw keyword here only lets the method end without a
            // return value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is, with
        // its own type and stack, and is never wrapped.
        throw (T) thrown;
    }
}
