package com.app.dxf.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SimulationResult
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.stateFor
import kotlinx.coroutines.delay

internal class ThermalRelayTripAction(
    private val thermalRelays: List<DeviceInstance>,
    private val scenario: ScenarioDefinition,
    private val simulation: SimulationResult,
    private val states: SnapshotStateMap<String, String>,
    private val manuallyClosedContactorIds: MutableState<Set<String>>,
    private val undoStack: MutableState<List<WireEditorSnapshot>>,
    private val wires: MutableState<List<WireConnection>>,
    private val addedInstances: MutableState<List<DeviceInstance>>,
    private val removedInstanceIds: MutableState<Set<String>>,
    private val instancePositions: MutableState<Map<String, Vec2>>,
    private val nextWireId: MutableIntState,
    private val redoStack: MutableState<List<WireEditorSnapshot>>,
    private val status: MutableState<String>
) {
    suspend fun invokeSuspend() {
        thermalRelays.forEach { instance ->
            val tripCurrent = instance.tripCurrentA ?: return@forEach
            val definition = scenario.definitionFor(instance)
            val normalState = stateFor(definition, "normal", "normal")
            val trippedState = stateFor(definition, "tripped", "tripped")
            // A missing current counts as 0, so such a relay stays normal unless its trip current
            // is 0 or less.
            val current = simulation.currentByInstance[instance.id] ?: 0f
            // Trips at exactly the threshold, e.g. 10 A against 10 A.
            if (simulation.motorRunning && states[instance.id] == normalState && !(current < tripCurrent)) {
                // Relays are handled in turn, so each delay postpones the checks of the later
                // ones. The simulation is not re-read after the wait.
                delay(instance.tripDelayMs)
                if (states[instance.id] == normalState) {
                    // Every manually closed contactor is cleared, not only ones linked to this
                    // relay.
                    manuallyClosedContactorIds.value = emptySet()
                    commit(undoStack, states, wires, addedInstances, removedInstanceIds, instancePositions, nextWireId, redoStack) {
                        states[instance.id] = trippedState
                    }
                    status.value = "热继电器过载动作：95-96 断开，接触器释放"
                }
            }
        }
    }
}
