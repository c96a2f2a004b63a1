package com.app.dxf.ui

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.OrthogonalWireRouter
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SimulationResult
import com.app.dxf.k23.TeachingScript
import com.app.dxf.k23.TeachingTestStep
import com.app.dxf.k23.TeachingWiringStep
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import unnamed.InteractionScope

private val BoardBackground = Color(0xFFFDFDFD)
private val WarningColor = Color(0xFFC62828)

/**
 * Stateless host: every piece of state is hoisted in as a parameter, and the callbacks below write
 * back into those same state objects. Reads of `.value` here make this scope recompose when they
 * change.
 */
@Composable
private fun K23WorkbenchContent(
    teachingScript: TeachingScript?,
    dialogState: MutableState<TeachingDialog?>,
    levelState: MutableState<*>,
    devicesState: MutableState<*>,
    wiresState: MutableState<List<WireConnection>>,
    instanceMap: SnapshotStateMap<*, *>,
    simulationState: MutableState<*>,
    simulationTraceState: MutableState<*>,
    layoutState: MutableState<*>,
    revisionState: MutableIntState,
    dirtyState: MutableState<*>,
    pinLookup: Map<*, *>,
    instanceCounterState: MutableIntState,
    levelScenario: ScenarioDefinition?,
    propertyMap: SnapshotStateMap<*, *>,
    context: Context,
    levelId: String,
    poweredState: MutableState<Boolean>,
    showCurrentState: MutableState<Boolean>,
    pendingTerminalState: MutableState<TerminalRef?>,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>,
    stepCompletedState: MutableState<*>,
    stepIndexState: MutableIntState,
    teachingTerminalState: MutableState<TerminalRef?>,
    completedWiresState: MutableState<*>,
    toastState: MutableState<Pair<*, String>?>,
    testStepIndexState: MutableIntState,
    teachingPhaseState: MutableState<*>,
    teachingStartedState: MutableState<*>,
    mistakesState: MutableState<*>,
    isTeaching: Boolean,
    wiringStep: TeachingWiringStep?,
    testStep: TeachingTestStep?,
    boardScenario: ScenarioDefinition,
    assetStore: AssetImageStore,
    simulationResult: SimulationResult?,
    teachingFocus: TeachingFocus?,
    markers: List<*>,
    warningState: MutableState<String?>,
    labelsState: MutableState<List<String>>,
    hostView: View,
    componentCatalog: Map<*, *>,
    wireRouter: OrthogonalWireRouter,
    terminalPositions: Map<*, *>,
    actionScope: InteractionScope,
    innerPadding: PaddingValues,
) {
    // Box children stack in declaration order, so the toast is declared after the canvas to draw
    // on top of the board.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(BoardBackground)
    ) {
        // The alert stays up while `warningState` is non-null. Both the confirm and dismiss
        // actions clear it to null, which removes the dialog on the next recomposition.
        val warning = warningState.value
        if (warning != null) {
            // Short circuits, tripped protection and blocked actions share one title; everything else is a wiring error
            val title = if (warning.contains("\u77ed\u8def") || warning.contains("\u4fdd\u62a4") || warning.contains("\u963b\u6b62")) {
                "\u64cd\u4f5c\u5df2\u963b\u6b62"
            } else {
                "\u63a5\u7ebf\u9519\u8bef"
            }
            AppAlertDialog(
                title,
                { warningState.value = null },
                "\u77e5\u9053\u4e86",
                { warningState.value = null },
                warning,
                null,
                accentColor = WarningColor
            )
        }

        TeachingDialogHost(
            dialogState.value,
            teachingScript?.completionMessage ?: "",
            { dialogState.value = null },
            {
                confirmTeachingDialog(
                    levelScenario, context, levelId, levelState, pinLookup, instanceMap, wiresState,
                    simulationState, simulationTraceState, layoutState, instanceCounterState, revisionState,
                    devicesState, dirtyState, propertyMap, poweredState, showCurrentState, pendingTerminalState,
                    selectedDeviceIdState, selectedWireIdState, stepCompletedState, stepIndexState,
                    teachingTerminalState, completedWiresState, toastState, testStepIndexState,
                    teachingPhaseState, teachingStartedState, dialogState, mistakesState
                )
            },
            {
                // Retry gets only teaching-progress state and no board, wire or simulation state.
                retryTeachingStep(
                    dialogState, stepCompletedState, stepIndexState, teachingTerminalState,
                    completedWiresState, testStepIndexState, teachingPhaseState, mistakesState
                )
            },
            {
                // Restart and skip take the same set of states. Unlike confirm, neither gets
                // `stepIndexState` or `stepCompletedState`.
                restartTeaching(
                    teachingStartedState, teachingTerminalState, completedWiresState, toastState,
                    testStepIndexState, teachingPhaseState, dialogState, mistakesState
                )
            },
            {
                skipTeachingStep(
                    teachingStartedState, teachingTerminalState, completedWiresState, toastState,
                    testStepIndexState, teachingPhaseState, dialogState, mistakesState
                )
            },
            { action -> handleTeachingAction(context, dialogState, mistakesState, action) }
        )

        // In teaching mode the pending terminal comes from the guided flow
        val activeTerminal = if (isTeaching) teachingTerminalState.value else pendingTerminalState.value
        // A wiring step with a missing end contributes only the end it has. With no wiring step,
        // nothing is highlighted.
        val highlightedTerminals = listOfNotNull(wiringStep?.from, wiringStep?.to)
        // With no test step, the highlight list is empty rather than null.
        val testHighlight = testStep?.highlight ?: emptyList()

        // The canvas gets plain values read in this composition, but the handlers get the
        // `MutableState` objects themselves. That way a tap writes the current state, not a value
        // captured when the lambda was built.
        K23BoardCanvas(
            boardScenario,
            assetStore,
            wiresState.value,
            simulationResult,
            activeTerminal,
            poweredState.value,
            isTeaching,
            highlightedTerminals,
            testHighlight,
            teachingFocus,
            selectedDeviceIdState.value,
            selectedWireIdState.value,
            propertyMap,
            markers,
            labelsState.value,
            poweredState.value && showCurrentState.value,
            { visible -> setCurrentOverlay(showCurrentState, visible) },
            { item: ComponentLibraryItem, dropPosition: Vec2 ->
                dropLibraryItem(
                    context, hostView, boardScenario, warningState, instanceCounterState, instanceMap,
                    simulationState, layoutState, devicesState, wiresState, simulationTraceState,
                    revisionState, dirtyState, mistakesState, labelsState, item, dropPosition
                )
            },
            { id -> selectDevice(hostView, selectedDeviceIdState, selectedWireIdState, id) },
            { id -> selectWire(hostView, selectedWireIdState, selectedDeviceIdState, id) },
            { id, offset -> updateLayout(layoutState, id, offset) },
            {
                // Undo gets the board, wire, simulation and layout states but no teaching state,
                // so teaching progress is not rolled back with it.
                undoBoardEdit(
                    hostView, devicesState, instanceMap, wiresState, simulationState,
                    simulationTraceState, layoutState, revisionState, dirtyState
                )
            },
            { wire ->
                deleteWire(
                    wiresState, levelScenario, componentCatalog, simulationState,
                    simulationTraceState, layoutState, wire
                )
            },
            { clearSelection(pendingTerminalState, poweredState, selectedDeviceIdState, selectedWireIdState) },
            { terminal: TerminalRef ->
                handleTerminalTap(
                    isTeaching, hostView, wiringStep, toastState, teachingTerminalState, boardScenario,
                    wireRouter, terminalPositions, warningState, mistakesState, wiresState, revisionState,
                    levelState, devicesState, instanceMap, simulationState, simulationTraceState,
                    layoutState, dirtyState, teachingScript, stepCompletedState, completedWiresState,
                    teachingPhaseState, testStepIndexState, stepIndexState, dialogState, poweredState,
                    pendingTerminalState, terminal
                )
            },
            { device: DeviceInstance ->
                handleDeviceTap(
                    isTeaching, boardScenario, instanceMap, hostView, simulationResult, actionScope,
                    terminalPositions, poweredState, testStep, toastState, testStepIndexState,
                    warningState, mistakesState, devicesState, wiresState, simulationState,
                    simulationTraceState, layoutState, revisionState, dirtyState, levelState,
                    levelScenario, componentCatalog, device
                )
            },
            { device: DeviceInstance ->
                handleDeviceLongPress(
                    isTeaching, boardScenario, hostView, instanceMap, poweredState, warningState,
                    mistakesState, levelScenario, componentCatalog, simulationState,
                    simulationTraceState, layoutState, wiresState, levelState, device
                )
            },
            { device: DeviceInstance ->
                removeDevice(
                    boardScenario, instanceMap, poweredState, levelState, levelScenario, componentCatalog,
                    simulationState, simulationTraceState, layoutState, wiresState, devicesState,
                    revisionState, dirtyState, mistakesState, device
                )
            },
            { device: DeviceInstance, enabled: Boolean ->
                toggleDevice(
                    isTeaching, boardScenario, hostView, instanceMap, poweredState, testStep,
                    stepCompletedState, testStepIndexState, levelScenario, componentCatalog,
                    simulationState, simulationTraceState, layoutState, wiresState, devicesState,
                    revisionState, dirtyState, device, enabled
                )
            }
        )

        // The toast stays visible until something else sets `toastState` back to null. Nothing in
        // this function clears it.
        val toast = toastState.value
        if (toast != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp)
            ) {
                // Only the message text is rendered. The first element of the pair is not read
                // here.
                TeachingToast(toast.second)
            }
        }
    }
}
