package com.app.dxf.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.app.dxf.k23.CircuitSimulator
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.OrthogonalWireRouter
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.TeachingScript
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.WiringExport
import com.app.dxf.k23.withDerivedPowerSource

private fun addLibraryComponent(
    scenario: ScenarioDefinition,
    editorError: MutableState<String?>,
    instanceCounter: MutableIntState,
    keyStates: SnapshotStateMap<String, String>,
    editorInstances: MutableState<List<DeviceInstance>>,
    circuitPositionsState: MutableState<Map<String, Vec2>>,
    editorUndo: MutableState<List<WireEditorSnapshot>>,
    wires: MutableState<List<WireConnection>>,
    hiddenInstancesState: MutableState<Set<String>>,
    wireCounter: MutableIntState,
    editorRedo: MutableState<List<WireEditorSnapshot>>,
    editorInfo: MutableState<String>,
    item: ComponentLibraryItem,
    atCenter: Vec2,
) {
    // Power sources are refused here; the canvas keeps a single one.
    if (item.definition.powerSource != null) {
        editorError.value = "电源是固定元件，不能从元件栏添加（每个画布只有一个）"
        return
    }

    // Characters outside A–Z, a–z, 0–9 and underscore become "_", so an asset root "lamp" and id
    // "lib.bulb-60" give the base "lamp_bulb_60".
    val baseId = "${item.definition.assetRoot}_${item.definition.id.substringAfterLast('.')}"
        .replace(Regex("[^A-Za-z0-9_]"), "_")
    // The counter advances even when the first candidate is free, so a number once handed out is
    // never offered again. Collisions are checked only against scenario.instances.
    var newInstanceId = "${baseId}_${instanceCounter.intValue}"
    instanceCounter.intValue += 1
    while (scenario.instances.any { it.id == newInstanceId }) {
        newInstanceId = "${baseId}_${instanceCounter.intValue}"
        instanceCounter.intValue += 1
    }
    // Large artwork is shrunk to fit the bench: a 1500×800 definition gets 0.45 and a 900×400 one
    // gets 0.65. An explicit defaultScale on the definition overrides this.
    val identityScale =
        (maxOf(item.definition.baseWidth, item.definition.baseHeight)).let { baseSize ->
            when {
                baseSize > 1200f -> 0.45f
                baseSize > 700f -> 0.65f
                else -> 1f
            }
        }
    val workbenchScale = item.definition.defaultScale ?: identityScale
    // The first load with a rated power supplies the power. Its voltage is used when set;
    // otherwise the electrical defaults apply.
    val ratedNode = item.definition.electrical.loads.firstOrNull { it.ratedPowerW != null }
    val placement = DeviceInstance(
        newInstanceId,
        item.definition.id,
        Vec2(
            atCenter.x - item.definition.baseWidth * workbenchScale / 2f,
            atCenter.y - item.definition.baseHeight * workbenchScale / 2f
        ),
        workbenchScale,
        0f,
        item.definition.defaultState,
        null,
        30,
        ratedNode?.ratedPowerW ?: item.definition.electrical.defaultPowerW,
        ratedNode?.ratedVoltageV ?: item.definition.electrical.defaultVoltageV,
        item.definition.electrical.defaultPowerFactor
    )

    // History is pushed before the mutation, so one undo removes the instance, its position and
    // its key state together.
    commit(
        editorUndo,
        keyStates,
        wires,
        editorInstances,
        hiddenInstancesState,
        circuitPositionsState,
        wireCounter,
        editorRedo
    ) {
        editorInstances.value = editorInstances.value + placement
        circuitPositionsState.value = circuitPositionsState.value + (newInstanceId to placement.position)
        keyStates[newInstanceId] = item.definition.defaultState
    }
    editorInfo.value = "已添加元件：${item.definition.displayName}"
}

private fun commit(
    editorUndo: MutableState<List<WireEditorSnapshot>>,
    keyStates: SnapshotStateMap<String, String>,
    wires: MutableState<List<WireConnection>>,
    editorInstances: MutableState<List<DeviceInstance>>,
    hiddenInstancesState: MutableState<Set<String>>,
    circuitPositionsState: MutableState<Map<String, Vec2>>,
    wireCounter: MutableIntState,
    editorRedo: MutableState<List<WireEditorSnapshot>>,
    action: () -> Unit,
) {
    // The snapshot must come before action(); otherwise undo would restore the already-changed
    // state.
    pushHistory(
        editorUndo,
        keyStates,
        wires,
        editorInstances,
        hiddenInstancesState,
        circuitPositionsState,
        wireCounter,
        editorRedo
    )
    action()
}

private fun addWire(
    scenario: ScenarioDefinition,
    router: OrthogonalWireRouter,
    simulationStates: Map<String, String>,
    editorError: MutableState<String?>,
    editorInfo: MutableState<String>,
    wires: MutableState<List<WireConnection>>,
    wireCounter: MutableIntState,
    faultedInstances: MutableState<Set<String>>,
    editorUndo: MutableState<List<WireEditorSnapshot>>,
    keyStates: SnapshotStateMap<String, String>,
    editorInstances: MutableState<List<DeviceInstance>>,
    hiddenInstancesState: MutableState<Set<String>>,
    circuitPositionsState: MutableState<Map<String, Vec2>>,
    editorRedo: MutableState<List<WireEditorSnapshot>>,
    nodeTerminal: TerminalRef,
    otherTerminal: TerminalRef,
): Boolean {
    if (nodeTerminal == otherTerminal) {
        editorError.value = "不能连接同一个端子"
        editorInfo.value = editorError.value!!
        return false
    }
    // Wires are undirected, so A→B and B→A count as the same connection.
    val duplicate = wires.value.any {
        (it.from == nodeTerminal && it.to == otherTerminal) ||
            (it.from == otherTerminal && it.to == nodeTerminal)
    }
    if (duplicate) {
        editorError.value = "这两个端子已经连接，不需要重复接线"
        editorInfo.value = editorError.value!!
        return false
    }
    val fromTerm = scenario.terminalDefinition(nodeTerminal)
    val toTerm = scenario.terminalDefinition(otherTerminal)
    val fromWires = wires.value.count { it.from == nodeTerminal || it.to == nodeTerminal }
    val toWires = wires.value.count { it.from == otherTerminal || it.to == otherTerminal }
    // A wire is refused when either end already holds its own maxWires.
    if (fromWires >= fromTerm.maxWires || toWires >= toTerm.maxWires) {
        editorError.value = "接线错误：单个端子最多只能接 ${fromTerm.maxWires} 根线"
        editorInfo.value = editorError.value!!
        return false
    }
    val points = router.route(
        scenario.terminalPosition(nodeTerminal),
        scenario.terminalPosition(otherTerminal)
    )
    if (points == null) {
        editorError.value = "无法布线：找不到绕过元件的路径"
        editorInfo.value = editorError.value!!
        return false
    }
    // The probe wire does not advance wireCounter; only a committed wire uses up a number.
    val candidate = WireConnection(
        "probe_${wireCounter.intValue}",
        nodeTerminal,
        otherTerminal,
        points
    )
    // The trial runs with the candidate added and current switch and fault states. A connection
    // that trips a protective fault is reported as such even if it would also short.
    val probe = CircuitSimulator.evaluate(
        scenario,
        wires.value + candidate,
        simulationStates,
        faultedInstances.value
    )
    if (probe.protectiveFault) {
        editorError.value = "保护故障：火线 L 不能直接连接到 PE 保护端子"
        editorInfo.value = editorError.value!!
        return false
    }
    if (probe.shortCircuit) {
        editorError.value = "短路保护：该连接会让电源 L/N 直接导通，已阻止接线"
        editorInfo.value = editorError.value!!
        return false
    }
    commit(
        editorUndo,
        keyStates,
        wires,
        editorInstances,
        hiddenInstancesState,
        circuitPositionsState,
        wireCounter,
        editorRedo
    ) {
        // The id is read before the increment inside commit, so the snapshot records the counter
        // as it was before this wire.
        wires.value =
            wires.value + WireConnection("wire_${wireCounter.intValue}", nodeTerminal, otherTerminal, points)
        wireCounter.intValue += 1
    }
    editorInfo.value = "已连接 ${nodeTerminal.key} → ${otherTerminal.key}"
    return true
}

private fun <A, B> beginTeaching(
    editorPanelOpen: MutableState<Boolean>,
    teachingHighlightTerminalsEnabled: MutableState<Boolean>,
    editorHoverTerminal: MutableState<TerminalRef?>,
    firstTerminalKey: MutableState<String?>,
    secondTerminalKey: MutableState<String?>,
    phase: MutableState<TeachingPhase>,
    teachingStep: MutableIntState,
    teachingTerminal: MutableState<TerminalRef?>,
    teachingHint: MutableState<String?>,
    teachingTarget: MutableState<Pair<A, B>?>,
    teachingStepIndex: MutableIntState,
    teachingPendingWiring: MutableState<Boolean>,
    teachingActive: MutableState<Boolean>,
    teachingDialog: MutableState<TeachingDialog?>,
    editorInfo: MutableState<String>,
) {
    editorPanelOpen.value = false
    teachingHighlightTerminalsEnabled.value = false
    editorHoverTerminal.value = null
    firstTerminalKey.value = null
    secondTerminalKey.value = null
    phase.value = TeachingPhase.Wiring
    teachingStep.intValue = 0
    teachingTerminal.value = null
    teachingHint.value = null
    teachingTarget.value = null
    teachingStepIndex.intValue = 0
    teachingPendingWiring.value = false
    teachingActive.value = true
    teachingDialog.value = null
    editorInfo.value = "教学接线：点高亮的两端接线"
}

private fun advanceTeaching(
    teachingScript: TeachingScript,
    phase: MutableState<TeachingPhase>,
    teachingTerminal: MutableState<TerminalRef?>,
    teachingHint: MutableState<String?>,
    teachingPendingWiring: MutableState<Boolean>,
    teachingStepIndex: MutableIntState,
    teachingStep: MutableIntState,
    teachingDialog: MutableState<TeachingDialog?>,
) {
    // The total is taken for the current phase. The last step is not incremented; it opens
    // WiresDone in the wiring phase and Completed otherwise.
    val total = teachingStepsTotal(teachingScript, phase)
    teachingTerminal.value = null
    teachingHint.value = null
    teachingPendingWiring.value = false
    teachingStepIndex.intValue = 0
    if (teachingStep.intValue + 1 < total) {
        teachingStep.intValue += 1
    } else if (phase.value == TeachingPhase.Wiring) {
        teachingDialog.value = TeachingDialog.WiresDone
    } else {
        teachingDialog.value = TeachingDialog.Completed
    }
}

/**
 * teachingStep and phase are left as they are.
 */
private fun <A, B> exitTeaching(
    teachingActive: MutableState<Boolean>,
    teachingTerminal: MutableState<TerminalRef?>,
    teachingHint: MutableState<String?>,
    teachingTarget: MutableState<Pair<A, B>?>,
    teachingStepIndex: MutableIntState,
    teachingPendingWiring: MutableState<Boolean>,
    teachingDialog: MutableState<TeachingDialog?>,
    editorInfo: MutableState<String>,
) {
    teachingActive.value = false
    teachingTerminal.value = null
    teachingHint.value = null
    teachingTarget.value = null
    teachingStepIndex.intValue = 0
    teachingPendingWiring.value = false
    teachingDialog.value = null
    editorInfo.value = "已退出教学接线"
}

private fun buildScenario(
    baseDefinition: ScenarioDefinition,
    extraDefinitions: Map<String, DeviceDefinition>,
    editorInstances: MutableState<List<DeviceInstance>>,
    hiddenInstancesState: MutableState<Set<String>>,
    circuitPositionsState: MutableState<Map<String, Vec2>>,
): ScenarioDefinition {
    // Hidden ids are dropped from both base and editor instances. Stored positions override each
    // instance's own, and extra definitions replace base ones with the same key.
    val mergedInstances = (baseDefinition.instances + editorInstances.value)
        .filterNot { it.id in hiddenInstancesState.value }
        .map { instance ->
            instance.copy(position = circuitPositionsState.value[instance.id] ?: instance.position)
        }
    // The power source is derived only after the merge, so it sees the final instance list.
    return baseDefinition.copy(
        instances = mergedInstances,
        definitions = baseDefinition.definitions + extraDefinitions
    ).withDerivedPowerSource()
}

private fun exportWiringJson(
    scenario: ScenarioDefinition,
    keyStates: SnapshotStateMap<String, String>,
    id: String,
    name: String,
    wires: MutableState<List<WireConnection>>,
): String {
    // keyStates is copied to a plain map, so the export is not tied to later state changes.
    return WiringExport.toJson(scenario, wires.value, keyStates.toMap(), id, name)
}

private fun copyToClipboard(context: Context, text: String) {
    // If the service is not a ClipboardManager, nothing is copied and no error is raised.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText("接线参数", text))
}
