package com.app.dxf.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import kotlinx.coroutines.delay

internal class MomentaryReleaseAction(
    private val definition: DeviceDefinition,
    private val states: SnapshotStateMap<String, String>,
    private val instance: DeviceInstance,
    private val pressedState: String,
    private val normalState: String,
    private val scenario: ScenarioDefinition,
    private val baseScenario: ScenarioDefinition,
    private val libraryDefinitions: Map<String, DeviceDefinition>,
    private val addedInstances: MutableState<List<DeviceInstance>>,
    private val removedInstanceIds: MutableState<Set<String>>,
    private val instancePositions: MutableState<Map<String, Vec2>>,
    private val wires: MutableState<List<WireConnection>>,
    private val undoStack: MutableState<List<WireEditorSnapshot>>,
    private val nextWireId: MutableIntState,
    private val redoStack: MutableState<List<WireEditorSnapshot>>
) {
    suspend fun invokeSuspend() {
        // The wait is never shorter than 320 ms: a pressDurationMs of 100 waits 320 ms, and 500
        // waits 500 ms.
        val releaseMs = definition.pressDurationMs.coerceAtLeast(320L)
        delay(releaseMs)
        // The state may change during the wait, so it is released only if it still holds
        // pressedState; any other state is left as is.
        if (states[instance.id] == pressedState) {
            // The normal state is set before settling, so the settle step sees the device already
            // released.
            states[instance.id] = normalState
            settleMomentaryRelease(
                scenario = scenario,
                states = states,
                baseScenario = baseScenario,
                libraryDefinitions = libraryDefinitions,
                addedInstances = addedInstances,
                removedInstanceIds = removedInstanceIds,
                instancePositions = instancePositions,
                wires = wires,
                undoStack = undoStack,
                nextWireId = nextWireId,
                redoStack = redoStack,
                triggerInstanceId = instance.id
            )
        }
    }
}
