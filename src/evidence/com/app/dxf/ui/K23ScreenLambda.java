/*
 * Holds the board canvas inputs (scenario data, state holders, lists, callbacks and a mutable
 * origin) as final fields set once by the constructor. Its invoke passes all of them to
 * K23ScreenKt.boardCanvasContent in one fixed order, followed by the layout scope, composer and
 * int given at call time. The State fields are holders whose values can change after capture. The
 * plain fields, such as editMode, the selected ids and the lists, are fixed references for the
 * life of the instance.
 */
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
    public final boolean editMode;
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
    /**
     * A plain value captured at construction, not a holder, so this instance keeps the same
     * simulation result until a new lambda is built.
     */
    public final SimulationResult simulation;
    public final AssetImageStore assetImages;
    /**
     * Declared as State although the constructor takes a ComputedState; the assignment compiles
     * only because ComputedState is usable as a State.
     */
    public final State motorAngle;
    public final TextMeasurer textMeasurer;
    public final Map meterEnergyWh;
    /**
     * Captured as a plain String next to selectedIdState; nothing in this class keeps the two in
     * step.
     */
    public final String selectedDeviceId;
    public final TerminalRef pendingTerminal;
    /**
     * The list reference is stored without copying, so the lambda shares the caller's list object
     * and sees any later changes made to it.
     */
    public final List wires;
    public final String selectedWireId;
    public final List terminalRefs;
    public final State teachingPulse;
    public final State teachingRayPhase;
    public final List highlightedInstanceIds;
    public final List libraryItems;
    public final List recentComponentIds;
    /**
     * A final copy of the flag; this instance never sees a later visibility value, whatever
     * onLibraryVisibleChange does when called.
     */
    public final boolean libraryVisible;
    public final ValueCallback onLibraryVisibleChange;
    public final TwoArgFunction onLibraryItemDropped;
    /**
     * The only MutableState among the fields, so it is the one captured holder the body could
     * write back through.
     */
    public final MutableState canvasOrigin;

    /**
     * motorAngle, teachingPulse and teachingRayPhase arrive as ComputedState but are stored as plain State.
     */
    public K23ScreenLambda(ScenarioDefinition scenario, TeachingFocus focus, boolean editMode, State offsetState,
            State toolState, State dragState, State badgeState, State selectedIdState, State hoverState,
            State statusState, State errorState, State popupState, State componentState, State wireState,
            State drawerState, State cursorState, State resultState, State progressState,
            SimulationResult simulation, AssetImageStore assetImages, ComputedState motorAngle, TextMeasurer textMeasurer,
            Map meterEnergyWh, String selectedDeviceId, TerminalRef pendingTerminal, List wires, String selectedWireId,
            List terminalRefs, ComputedState teachingPulse, ComputedState teachingRayPhase,
            List highlightedInstanceIds, List libraryItems, List recentComponentIds, boolean libraryVisible,
            ValueCallback onLibraryVisibleChange, TwoArgFunction onLibraryItemDropped, MutableState canvasOrigin) {
        // No argument is checked for null; each is stored as given.
        this.scenario = scenario;
        this.focus = focus;
        this.editMode = editMode;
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
        // The three ComputedState arguments are stored as given, so a caller can still read them
        // through the same object after the lambda is built.
        this.motorAngle = motorAngle;
        this.textMeasurer = textMeasurer;
        this.meterEnergyWh = meterEnergyWh;
        this.selectedDeviceId = selectedDeviceId;
        this.pendingTerminal = pendingTerminal;
        this.wires = wires;
        this.selectedWireId = selectedWireId;
        this.terminalRefs = terminalRefs;
        this.teachingPulse = teachingPulse;
        this.teachingRayPhase = teachingRayPhase;
        this.highlightedInstanceIds = highlightedInstanceIds;
        this.libraryItems = libraryItems;
        this.recentComponentIds = recentComponentIds;
        this.libraryVisible = libraryVisible;
        this.onLibraryVisibleChange = onLibraryVisibleChange;
        this.onLibraryItemDropped = onLibraryItemDropped;
        this.canvasOrigin = canvasOrigin;
    }

    /**
     * The order of these arguments must match boardCanvasContent's parameters exactly. Many
     * neighbours share a type (State, List, String), so a swap still compiles but passes the wrong
     * value. p1 must be a LayoutScope and p2 the Composer. p3 is unboxed, so a null there throws
     * NullPointerException.
     */
    @Override public final Object invoke(Object p1, Object p2, Object p3) {
        // Whatever boardCanvasContent returns is passed back unchanged. A p3 that is not an
        // Integer throws ClassCastException before the call, and a wrong p1 or p2 type fails the
        // same way.
        return K23ScreenKt.boardCanvasContent(
                scenario, focus, editMode, offsetState, toolState, dragState, badgeState, selectedIdState,
                hoverState, statusState, errorState, popupState, componentState, wireState, drawerState,
                cursorState, resultState, progressState, simulation, assetImages, motorAngle, textMeasurer,
                meterEnergyWh, selectedDeviceId, pendingTerminal, wires, selectedWireId, terminalRefs,
                teachingPulse, teachingRayPhase, highlightedInstanceIds, libraryItems, recentComponentIds, libraryVisible,
                onLibraryVisibleChange, onLibraryItemDropped, canvasOrigin,
                (LayoutScope) p1, (Composer) p2, ((Integer) p3).intValue());
    }
}
