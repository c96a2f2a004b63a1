/*
 * Packs many small callbacks into one ValueCallback class: each instance holds up to four captured
 * objects and an integer kind, and invoke switches on that kind to cast the captures back to their
 * real types and run the matching body. The generic constructor takes the kind directly, while the
 * four typed constructors fix kinds 10, 1, 0 and 7 and put their arguments into the slots the
 * matching case reads. The bodies cover animation frame steps, fling and decay scrolling, starting
 * a text input session, collecting lazy-layout sizes, prefetch setup, home-screen actions and an
 * act-then-release step. Cases that do not return early yield UnitResult.INSTANCE.
 */
package unnamed;

import android.content.Context;

import androidx.compose.material3.internal.AnchoredDraggableState;
import androidx.compose.runtime.DisposableEffectScope;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.collection.MutableVector;
import androidx.compose.ui.layout.SubcomposeLayoutState;
import androidx.compose.ui.text.input.EditProcessor;
import androidx.compose.ui.text.input.ImeOptions;
import androidx.compose.ui.text.input.TextFieldValue;
import androidx.compose.ui.text.input.TextInputService;
import androidx.compose.ui.text.input.TextInputSession;

import com.app.dxf.k23.CustomProject;
import com.app.dxf.ui.HomeScreenKt;

import java.util.ArrayList;
import java.util.List;

public final class DispatchLambda implements ValueCallback {
    /**
     * Selects the branch in invoke. Any value outside 0 through 9 falls to the default branch,
     * which the four-argument action constructor reaches with 10.
     */
    public final int kind;
    /**
     * The slots are untyped and their meaning depends on kind. Each case casts them back, so a
     * kind paired with the wrong slot order fails with ClassCastException only when invoked.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DispatchLambda(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // unnamed.ValueCallback
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ((AnchoredDraggableState.Companion) null).b((ValueCallback) this.first, (NoArgCallback) this.third, (NoArgCallback) this.fourth, (ValueCallback) this.second, obj);
            case 1:
                // Animation step: after the running scope is synced into scopeParam's animation
                // state, the current value is passed through scopeParam.coerceValue.
                ScopeParam scopeParam = (ScopeParam) this.second;
                AnimatedValueState animatedValueState = (AnimatedValueState) this.third;
                ValueCallback valueCallback = (ValueCallback) this.first;
                BooleanHolder booleanHolder = (BooleanHolder) this.fourth;
                AnimationRunScope animationScope = (AnimationRunScope) obj;
                AnimationSupport.updateState(animationScope, scopeParam.animationState);
                State state = animationScope.valueState;
                Object coercedValue = scopeParam.coerceValue(state.getValue());
                // If coercion changed the value, both states get the coerced value, the callback
                // still runs, the animation is cancelled and booleanHolder records the stop.
                // Otherwise only the callback runs.
                if (!EqualityUtils.areEqual(coercedValue, state.getValue())) {
                    scopeParam.animationState.valueState.setValue(coercedValue);
                    animatedValueState.valueState.setValue(coercedValue);
                    if (valueCallback != null) {
                        valueCallback.invoke(scopeParam);
                    }
                    animationScope.cancelAnimation();
                    booleanHolder.element = true;
                } else if (valueCallback != null) {
                    valueCallback.invoke(scopeParam);
                }
                break;
            case 2:
                LegacyTextFieldState textFieldState = (LegacyTextFieldState) this.first;
                TextInputService textInputService = (TextInputService) this.second;
                TextFieldValue textFieldValue = (TextFieldValue) this.third;
                ImeOptions imeOptions = (ImeOptions) this.fourth;
                DisposableEffectScope disposableEffectScope = (DisposableEffectScope) obj;
                // An input session is started only while the field has focus, but
                // DisposableResult(0) is returned either way.
                if (textFieldState.hasFocus()) {
                    EditProcessor editProcessor = textFieldState.editProcessor;
                    InputCallback onValueChange = textFieldState.onValueChange;
                    InputCallback onImeAction = textFieldState.onImeAction;
                    // The holder is created empty and filled after startInput returns, so the
                    // value-change lambda built before the call can reach the session created with
                    // it.
                    ObjectRef sessionRef = new ObjectRef();
                    TextInputSession inputSession = textInputService.startInput(textFieldValue, imeOptions, new CapturingLambda(editProcessor, onValueChange, sessionRef, 19), onImeAction);
                    sessionRef.element = inputSession;
                    textFieldState.inputSession = inputSession;
                }
                return new DisposableResult(0);
            case 3:
                FloatHolder lastValue = (FloatHolder) this.first;
                FloatTransformFunction transformFunction = (FloatTransformFunction) this.second;
                FloatHolder velocityHolder = (FloatHolder) this.third;
                FlingContext flingContext = (FlingContext) this.fourth;
                AnimationRunScope decayScope = (AnimationRunScope) obj;
                // delta is how far the decay moved since the previous frame, and transformFunction
                // reports how much of it was used. lastValue and the velocity are updated before
                // the check so the next frame measures from here.
                float delta = ((Number) decayScope.valueState.getValue()).floatValue() - lastValue.element;
                float consumed = transformFunction.transform(delta);
                lastValue.element = ((Number) decayScope.valueState.getValue()).floatValue();
                velocityHolder.element = ((Number) decayScope.velocity()).floatValue();
                // If more than half a unit of the delta went unused, the decay is cancelled. For
                // example, delta 10 with 9.2 consumed leaves 0.8, which cancels.
                if (Math.abs(delta - consumed) > 0.5f) {
                    decayScope.cancelAnimation();
                }
                flingContext.getClass();
                break;
            case 4:
                // Kinds 4 and 5 forward the captured context and states plus the String argument
                // to home-screen actions and return their result.
                return HomeScreenKt.lowVoltageContextAction((Context) this.first, (MutableState) this.second, (MutableState) this.third, (MutableState) this.fourth, (String) obj);
            case 5:
                return HomeScreenKt.subjectProjectOpen((Context) this.first, (CustomProject) this.second, (MutableState) this.third, (MutableIntState) this.fourth, (String) obj);
            case 6:
                MutableState scaleState = (MutableState) this.first;
                InfiniteTransitionState transitionState = (InfiniteTransitionState) this.second;
                FloatHolder scaleHolder = (FloatHolder) this.third;
                ComposeScope composeScope = (ComposeScope) this.fourth;
                long frameTimeNanos = (Long) obj;
                // Frame step for an infinite transition: playTime comes from the optional state
                // held in scaleState and falls back to the frame time when that is null.
                State playTimeState = (State) scaleState.getValue();
                long playTime = playTimeState != null ? ((Number) playTimeState.getValue()).longValue() : frameTimeNanos;
                long startTime = transitionState.startTimeNanos;
                MutableVector animations = transitionState.animations;
                // On the first frame (start time still Long.MIN_VALUE) or when the duration scale
                // changed, the clock restarts at this frame and every child is flagged, so each
                // one resets its offset on its next step.
                if (startTime == Long.MIN_VALUE || scaleHolder.element != AnimationSupport.durationScale(composeScope.getCoroutineContext())) {
                    transitionState.startTimeNanos = frameTimeNanos;
                    Object[] content = animations.content;
                    int size = animations.getSize();
                    for (int i = 0; i < size; i++) {
                        ((TransitionAnimation) content[i]).needsRestart = true;
                    }
                    scaleHolder.element = AnimationSupport.durationScale(composeScope.getCoroutineContext());
                }
                float scale = scaleHolder.element;
                // With a scale of zero each child jumps straight to its target value, and the
                // division below is never reached.
                if (scale == 0.0f) {
                    Object[] content = animations.content;
                    int size = animations.getSize();
                    for (int i = 0; i < size; i++) {
                        TransitionAnimation child = (TransitionAnimation) content[i];
                        Object targetValue = child.targetAnimation.targetValue;
                        child.valueState.setValue(targetValue);
                        child.needsRestart = true;
                    }
                } else {
                    // Elapsed time is divided by the scale. For example, 2,000,000 ns elapsed at
                    // scale 0.5 gives 4,000,000 ns of animation time.
                    long scaledPlayTime = (long) ((playTime - transitionState.startTimeNanos) / scale);
                    Object[] content = animations.content;
                    int size = animations.getSize();
                    boolean allFinished = true;
                    for (int i = 0; i < size; i++) {
                        TransitionAnimation child = (TransitionAnimation) content[i];
                        boolean finished = child.isFinished;
                        if (!finished) {
                            child.transition.refreshNeeded.setValue(Boolean.FALSE);
                            // A restarting child takes the current scaled time as its offset, so
                            // its own play time starts at zero.
                            if (child.needsRestart) {
                                child.needsRestart = false;
                                child.playTimeOffset = scaledPlayTime;
                            }
                            long childPlayTime = scaledPlayTime - child.playTimeOffset;
                            Object value = child.targetAnimation.valueAtTime(childPlayTime);
                            child.valueState.setValue(value);
                            finished = child.targetAnimation.isFinishedAt(childPlayTime);
                            child.isFinished = finished;
                        }
                        if (!finished) {
                            allFinished = false;
                        }
                    }
                    // The running flag stays true while any child is unfinished.
                    transitionState.runningState.setValue(Boolean.valueOf(!allFinished));
                }
                break;
            case 7:
                List sizes = (List) this.first;
                IntHolder counter = (IntHolder) this.second;
                List items = (List) this.third;
                LazyLayoutConfig layoutConfig = (LazyLayoutConfig) this.fourth;
                // Sums the main-axis size of every placeable of a precomposed item. A missing slot
                // handle counts as zero placeables, giving a total of 0.
                PrecomposedMeasurable measurable = (PrecomposedMeasurable) (MeasurableItem) obj;
                SubcomposeLayoutState.PrecomposedSlotHandle slotHandle = measurable.slotHandle;
                int placeablesCount = slotHandle != null ? slotHandle.getPlaceablesCount() : 0;
                int totalSize = 0;
                for (int i = 0; i < placeablesCount; i++) {
                    // Vertical layouts add the low 32 bits of each packed size and other
                    // orientations add the high 32 bits. For example, (100 << 32) | 40 adds 40
                    // vertically and 100 otherwise.
                    totalSize += (int) (layoutConfig.orientation == LayoutOrientation.Vertical ? measurable.placeableSizeAt(i) & 4294967295L : measurable.placeableSizeAt(i) >> 32);
                }
                // When sizes is null the total is computed but not recorded, and the counter still
                // advances.
                if (sizes != null) {
                    sizes.add(Integer.valueOf(totalSize));
                }
                // counter grows by one per call but stops once it equals items.size().
                if (counter.element != items.size()) {
                    counter.element++;
                }
                break;
            case 8:
                PrefetchStateHolder prefetchState = (PrefetchStateHolder) this.first;
                ItemContentFactory contentFactory = (ItemContentFactory) this.second;
                SubcomposeLayoutState subcomposeLayoutState = (SubcomposeLayoutState) this.third;
                PrefetchScheduler prefetchScheduler = (PrefetchScheduler) this.fourth;
                DisposableEffectScope effectScope = (DisposableEffectScope) obj;
                // Installs a prefetch handle provider built from the captured factory, layout
                // state and scheduler, and returns a KindedDisposable bound to the same holder as
                // the effect's disposal result.
                prefetchState.prefetchHandleProvider = new PrefetchHandleProvider(contentFactory, subcomposeLayoutState, prefetchScheduler);
                return new KindedDisposable(prefetchState, 6);
            case 9:
                FloatHolder consumedHolder = (FloatHolder) this.first;
                ScrollHandler scrollHandler = (ScrollHandler) this.second;
                ScrollTarget scrollTarget = (ScrollTarget) this.third;
                StopCondition stopCondition = (StopCondition) this.fourth;
                AnimationRunScope flingScope = (AnimationRunScope) obj;
                // step is the part of the animated value not yet sent to the scroll. If the
                // handler consumes noticeably less than step, the fling is cancelled and
                // consumedHolder is left unchanged; otherwise the whole step is counted.
                float step = ((Number) flingScope.valueState.getValue()).floatValue() - consumedHolder.element;
                if (!FloatChecks.isNearZero(step)) {
                    if (!FloatChecks.isNearZero(step - scrollHandler.performScroll(scrollTarget, step))) {
                        flingScope.cancelAnimation();
                        break;
                    }
                    consumedHolder.element += step;
                }
                // Separately from the step check, the fling also stops once stopCondition accepts
                // the total consumed so far.
                if (((Boolean) stopCondition.invoke(consumedHolder.element)).booleanValue()) {
                    flingScope.cancelAnimation();
                }
                break;
            default:
                // Runs the action, then closes the scope unless shouldClose returns false; a null
                // shouldClose means close. The key is then released from the host.
                NoArgCallback action = (NoArgCallback) this.third;
                NoArgCallback shouldClose = (NoArgCallback) this.fourth;
                ResourceHost resourceHost = (ResourceHost) this.first;
                ResourceKey resourceKey = (ResourceKey) this.second;
                ActionScope actionScope = (ActionScope) obj;
                action.invoke();
                if (shouldClose != null ? ((Boolean) shouldClose.invoke()).booleanValue() : true) {
                    actionScope.close();
                }
                resourceHost.release(resourceKey);
                break;
        }
        return UnitResult.INSTANCE;
    }

    /**
     * Fixes kind 10, which invoke handles in its default branch.
     */
    public DispatchLambda(NoArgCallback action, NoArgCallback shouldClose, ResourceHost resourceHost, ResourceKey resourceKey) {
        this.kind = 10;
        this.third = action;
        this.fourth = shouldClose;
        this.first = resourceHost;
        this.second = resourceKey;
    }

    /**
     * Fixes kind 1. The callback goes in the first slot and scopeParam in the second, matching the
     * casts in that case.
     */
    public DispatchLambda(ScopeParam scopeParam, AnimatedValueState animatedValueState, ValueCallback valueCallback, BooleanHolder booleanHolder) {
        this.kind = 1;
        this.second = scopeParam;
        this.third = animatedValueState;
        this.first = valueCallback;
        this.fourth = booleanHolder;
    }

    /**
     * Fixes kind 0, spreading the four callbacks over the slots that case reads.
     */
    public DispatchLambda(NoArgCallback preCallback, ValueCallback scopeCallback, ValueCallback valueCallback, NoArgCallback postCallback) {
        this.kind = 0;
        this.first = scopeCallback;
        this.third = preCallback;
        this.fourth = postCallback;
        this.second = valueCallback;
    }

    /**
     * Fixes kind 7 for the size-summing case, where sizes may be null.
     */
    public DispatchLambda(ArrayList sizes, IntHolder counter, List items, int index, LazyLayoutConfig layoutConfig) {
        this.kind = 7;
        this.first = sizes;
        this.second = counter;
        this.third = items;
        this.fourth = layoutConfig;
    }
}
