package com.app.dxf.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.text.TextMeasurer;

import com.app.dxf.k23.ScenarioDefinition;
import com.app.dxf.k23.SimulationResult;
import com.app.dxf.k23.TerminalRef;

import java.util.List;
import java.util.Map;

import unnamed.ComposableAction3;
import unnamed.ComputedState;
import unnamed.LayoutScope;
import unnamed.TwoArgFunction;
import unnamed.ValueCallback;

/**
 * Captures every value the board canvas content needs, so it can run later as a three-argument
 * composable body.
 */
public final class K23ScreenLambda implements ComposableAction3 {
    public final ScenarioDefinition scenario;
    public final TeachingFocus focus;
    public final boolean expanded;
    public final State offsetState;
    public final State toolState;
    public final State dragState;
    public final State badgeState;
    public final State selectedIdState;
    public final State hoverState;
    public final State statusState;
    public final State errorState;
    public final State popupState;
    public final State componentState;
    public final State wireState;
    public final State drawerState;
    public final State cursorState;
    public final State resultState;
    public final State progressState;
    public final SimulationResult simulation;
    public final AssetImageStore assetImages;
    public final State i23State;
    public final TextMeasurer textMeasurer;
    public final Map labels;
    public final String name;
    public final TerminalRef lang;
    public final List terminals;
    public final String state;
    public final List terminalRefs;
    public final State values;
    public final State ref;
    public final List textMeasurer2;
    public final List state2;
    public final List values2;
    public final boolean simulation1;
    public final ValueCallback onAction;
    public final TwoArgFunction onStateChange;
    public final MutableState onConnectPin;

    /**
     * i23State, values and ref arrive as ComputedState but are stored as plain State.
     */
    public K23ScreenLambda(ScenarioDefinition scenario, TeachingFocus focus, boolean expanded, State offsetState,
            State toolState, State dragState, State badgeState, State selectedIdState, State hoverState,
            State statusState, State errorState, State popupState, State componentState, State wireState,
            State drawerState, State cursorState, State resultState, State progressState,
            SimulationResult simulation, AssetImageStore assetImages, ComputedState i23State, TextMeasurer textMeasurer,
            Map labels, String name, TerminalRef lang, List terminals, String state,
            List terminalRefs, ComputedState values, ComputedState ref,
            List textMeasurer2, List state2, List values2, boolean simulation1,
            ValueCallback onAction, TwoArgFunction onStateChange, MutableState onConnectPin) {
        // No argument is checked for null; each is stored as given.
        this.scenario = scenario;
        this.focus = focus;
        this.expanded = expanded;
        this.offsetState = offsetState;
        this.toolState = toolState;
        this.dragState = dragState;
        this.badgeState = badgeState;
        this.selectedIdState = selectedIdState;
        this.hoverState = hoverState;
        this.statusState = statusState;
        this.errorState = errorState;
        this.popupState = popupState;
        this.componentState = componentState;
        this.wireState = wireState;
        this.drawerState = drawerState;
        this.cursorState = cursorState;
        this.resultState = resultState;
        this.progressState = progressState;
        this.simulation = simulation;
        this.assetImages = assetImages;
        this.i23State = i23State;
        this.textMeasurer = textMeasurer;
        this.labels = labels;
        this.name = name;
        this.lang = lang;
        this.terminals = terminals;
        this.state = state;
        this.terminalRefs = terminalRefs;
        this.values = values;
        this.ref = ref;
        this.textMeasurer2 = textMeasurer2;
        this.state2 = state2;
        this.values2 = values2;
        this.simulation1 = simulation1;
        this.onAction = onAction;
        this.onStateChange = onStateChange;
        this.onConnectPin = onConnectPin;
    }

    /**
     * The order of these arguments must match boardCanvasContent's parameters exactly. Many
     * neighbours share a type (State, List, String), so a swap still compiles but passes the wrong
     * value. p1 must be a LayoutScope and p2 the Composer. p3 is unboxed, so a null there throws
     * NullPointerException.
     */
    @Override public final Object invoke(Object p1, Object p2, Object p3) {
        return K23ScreenKt.boardCanvasContent(
                scenario, focus, expanded, offsetState, toolState, dragState, badgeState, selectedIdState,
                hoverState, statusState, errorState, popupState, componentState, wireState, drawerState,
                cursorState, resultState, progressState, simulation, assetImages, i23State, textMeasurer,
                labels, name, lang, terminals, state, terminalRefs, values, ref, textMeasurer2, state2,
                values2, simulation1, onAction, onStateChange, onConnectPin,
                (LayoutScope) p1, (Composer) p2, ((Integer) p3).intValue());
    }
}
