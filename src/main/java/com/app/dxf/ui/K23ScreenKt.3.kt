package com.app.dxf.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.LayoutPreferences
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.WireConnection

// Deletes the selected wire, or else the selected device with all its wires; the power source cannot be deleted.
private fun handleDeleteClick(
    view: View,
    definition: ScenarioDefinition,
    selectedWireIdState: MutableState<String?>,
    selectedDeviceIdState: MutableState<String?>,
    wiresState: MutableState<List<WireConnection>>,
    undoStack: MutableState<List<LayoutUiState>>,
    layoutMap: SnapshotStateMap<String, Vec2>,
    instancesState: MutableState<List<DeviceInstance>>,
    selectedIdsState: MutableState<Set<String>>,
    positionsState: MutableState<Map<String, Vec2>>,
    tickState: MutableIntState,
    redoStack: MutableState<List<LayoutUiState>>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    selectedTerminal: MutableState<TerminalRef?>,
) {
    val selectedWireId = selectedWireIdState.value
    val selectedDeviceId = selectedDeviceIdState.value
    // A selected wire takes precedence: the early return means one click never deletes both a wire
    // and a device. With neither selected, nothing happens.
    selectedWireId?.let { wireId ->
        commit(
            undoStack,
            layoutMap,
            wiresState,
            instancesState,
            selectedIdsState,
            positionsState,
            tickState,
            redoStack
        ) {
            removeWireById(wiresState, wireId)
        }
        // The selection is cleared only after commit, so it never keeps the id of a wire that no
        // longer exists.
        selectedWireIdState.value = null
        statusMessage.value = "已删除导线"
        view.hapticConfirm()
        return
    }
    selectedDeviceId?.let { deviceId ->
        val deviceInstance = definition.instances.find { it.id == deviceId }
        val deviceDefinition = deviceInstance?.let { inst ->
            definition.definitionOrNull(inst)
        }

        // The check looks the device up in the scenario definition, not in instancesState, so a
        // device missing there, or with no known definition, is still deleted.
        if (deviceDefinition?.powerSource != null) {
            errorMessage.value = "电源是画布的固定元件，不能删除"
            return
        }

        commit(
            undoStack,
            layoutMap,
            wiresState,
            instancesState,
            selectedIdsState,
            positionsState,
            tickState,
            redoStack
        ) {
            removeDeviceAndConnections(deviceId, selectedIdsState, instancesState, positionsState, wiresState)
        }
        selectedDeviceIdState.value = null
        // The selected terminal may belong to the removed device, so it is cleared too.
        selectedTerminal.value = null
        statusMessage.value = "已删除元件及其接线"
        view.hapticConfirm()
    }
}

private fun removeWireById(wiresState: MutableState<List<WireConnection>>, wireId: String) {
    wiresState.value = wiresState.value.filter { it.id != wireId }
}

private fun removeDeviceAndConnections(
    deviceId: String,
    selectedIdsState: MutableState<Set<String>>,
    instancesState: MutableState<List<DeviceInstance>>,
    positionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
) {
    selectedIdsState.value = selectedIdsState.value + deviceId
    instancesState.value = instancesState.value.filter { it.id != deviceId }
    positionsState.value = positionsState.value - deviceId
    // Wires touching the device at either end are dropped with it, so no wire is left pointing at
    // a removed instance.
    wiresState.value = wiresState.value.filterNot {
        it.from.instanceId == deviceId || it.to.instanceId == deviceId
    }
}

// Toggles the panel; on closing it clears the selection and saves the current layout.
private fun togglePanelAndSave(
    ctx: Context,
    profileId: String,
    deviceMenuOpen: MutableState<Boolean>,
    routeVisible: MutableState<Boolean>,
    selectedTerminal: MutableState<TerminalRef?>,
    selectedDeviceId: MutableState<String?>,
    selectedWireId: MutableState<String?>,
    positionsState: MutableState<Map<String, Vec2>>,
) {
    deviceMenuOpen.value = !deviceMenuOpen.value
    // This tests the new value, so the cleanup and save run only when the panel closes.
    if (!deviceMenuOpen.value) {
        routeVisible.value = false
        selectedTerminal.value = null
        selectedDeviceId.value = null
        selectedWireId.value = null
        // Only device positions are saved, keyed by profileId.
        LayoutPreferences.save(ctx, positionsState.value, profileId)
    }
}
