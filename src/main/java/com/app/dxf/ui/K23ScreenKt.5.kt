package com.app.dxf.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.updateChangedFlags
import com.app.dxf.k23.CircuitSimulator
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.OrthogonalWireRouter
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.TeachingScript
import com.app.dxf.k23.TeachingTestStep
import com.app.dxf.k23.TeachingWiringStep
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.stateFor
import unnamed.e50
import unnamed.hz
import unnamed.kv0

private fun onContactorRelease(
    scenario: ScenarioDefinition,
    editStates: SnapshotStateMap<String, String>,
    pressLocked: MutableState<Boolean>,
    heldIds: MutableState<Set<String>>,
    definition: ScenarioDefinition,
    deviceMap: Map<String, DeviceDefinition>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wires: MutableState<List<WireConnection>>,
    undoStack: MutableState<List<WireEditorSnapshot>>,
    wireIdCounter: MutableIntState,
    redoStack: MutableState<List<WireEditorSnapshot>>,
    status: MutableState<String>,
    instance: DeviceInstance,
) {
    // While presses are locked, releases are ignored too, so held ids stay as they are.
    if (readPressLocked(pressLocked)) return
    if (scenario.definitionFor(instance).electrical.model != "contactor") return
    // The finger is dropped from the held set whatever the simulation decides.
    writeHeldIds(heldIds, readHeldIds(heldIds) - instance.id)
    // 手指放开后，线圈若已断电，接触器回到断开。
    val liveScenario = buildScenario(definition, deviceMap, instances, removedIds, positions)
    // The coil is evaluated against the current wires and states. If it is still energized, the
    // contactor keeps itself closed after the finger leaves.
    val holding = CircuitSimulator.evaluate(liveScenario, readWires(wires), editStates.toMap(), hz.c)
        .energizedCoilInstanceIds.contains(instance.id)
    // The state is only changed when the coil has dropped out. A holding contactor keeps its
    // closed state untouched.
    if (!holding) {
        val device = scenario.definitionFor(instance)
        commit(undoStack, editStates, wires, instances, removedIds, positions, wireIdCounter, redoStack) {
            editStates[instance.id] = device.stateFor("deEnergized", "open")
        }
    }
    writeStatus(
        status,
        if (holding) {
            "\u5df2\u677e\u5f00\u624b\u6307\uff1a\u7ebf\u5708\u6709\u7535\uff0c\u63a5\u89e6\u5668\u4fdd\u6301\u5438\u5408\uff08\u8981\u91ca\u653e\u8bf7\u6309\u505c\u6b62\u6309\u94ae\u6216\u65ad\u95f8\uff09"
        } else {
            "\u5df2\u677e\u5f00\u624b\u6307\uff1a\u7ebf\u5708\u6ca1\u6709\u5f97\u7535\uff0c\u63a5\u89e6\u5668\u5df2\u91ca\u653e"
        },
    )
}

private fun onMomentaryDevicePress(
    teaching: Boolean,
    scenario: ScenarioDefinition,
    view: View,
    editStates: SnapshotStateMap<String, String>,
    pressLocked: MutableState<Boolean>,
    step: TeachingTestStep?,
    teachingPhase: MutableState<TeachingPhase>,
    teachingCount: MutableIntState,
    definition: ScenarioDefinition,
    deviceMap: Map<String, DeviceDefinition>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wires: MutableState<List<WireConnection>>,
    undoStack: MutableState<List<WireEditorSnapshot>>,
    wireIdCounter: MutableIntState,
    redoStack: MutableState<List<WireEditorSnapshot>>,
    instance: DeviceInstance,
    isPress: Boolean,
) {
    if (readPressLocked(pressLocked)) return
    // The check applies only to presses. A release always goes through, so a held device can't get
    // stuck pressed.
    if (teaching && isPress && !teachingAllowsDevicePress(step, teachingPhase, instance)) return
    val device = scenario.definitionFor(instance)
    // At least two states are required. The first is the released state and the second is the
    // pressed state.
    if (device.interactionType != "momentary" || device.stateOrder.size < 2) return
    val releasedState = device.stateOrder.first()
    val pressedState = device.stateOrder.getOrElse(1) { releasedState }
    if (teaching && isPress) {
        // Teaching counts only presses, so one press and release counts once.
        writeTeachingCount(teachingCount, readTeachingCount(teachingCount) + 1)
    }
    if (isPress) {
        hapticTick(view)
    }
    editStates[instance.id] = if (isPress) pressedState else releasedState
    // Release is the only point where dependent contactors are settled, so a press never drops
    // them.
    if (!isPress) {
        settleMomentaryRelease(
            scenario,
            editStates,
            definition,
            deviceMap,
            instances,
            removedIds,
            positions,
            wires,
            undoStack,
            wireIdCounter,
            redoStack,
            instance.id,
        )
    }
}

private fun recomposeWorkbench(
    definition: ScenarioDefinition,
    context: Context,
    title: String,
    subtitle: String,
    components: List<ComponentLibraryItem>,
    onBack: e50,
    changed: Int,
    composer: Composer,
    flags: Int,
) {
    // The low bit is set on the changed flags so that the restarted call is never skipped.
    K23Workbench(definition, context, title, subtitle, components, onBack, composer, updateChangedFlags(changed or 1))
}

private fun readInstancePositions(state: MutableState<Map<String, Vec2>>): Map<String, Vec2> {
    return state.value
}

private fun writeInstancePositions(state: MutableState<Map<String, Vec2>>, value: Map<String, Vec2>) {
    state.value = value
}

private fun readAddedInstances(state: MutableState<List<DeviceInstance>>): List<DeviceInstance> {
    return state.value
}

private fun writeAddedInstances(state: MutableState<List<DeviceInstance>>, value: List<DeviceInstance>) {
    state.value = value
}

private fun readWireIdCounter(state: MutableIntState): Int {
    return state.intValue
}

private fun writeWireIdCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readRemovedIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun writeRemovedIds(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun readPressLocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePressLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWiringMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeWiringMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTestMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeTestMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHint(state: MutableState<String>): String {
    return state.value
}

private fun writeHint(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readNote(state: MutableState<String>): String {
    return state.value
}

private fun writeNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readMissing(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun writeMissing(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun readWires(state: MutableState<List<WireConnection>>): List<WireConnection> {
    return state.value
}

private fun writeWires(state: MutableState<List<WireConnection>>, value: List<WireConnection>) {
    state.value = value
}

private fun readHeldIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun writeHeldIds(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun readSelectedTerminal(state: MutableState<TerminalRef?>): TerminalRef? {
    return state.value
}

private fun writeSelectedTerminal(state: MutableState<TerminalRef?>, value: TerminalRef?) {
    state.value = value
}

private fun readStatus(state: MutableState<String>): String {
    return state.value
}

private fun writeStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLabel(state: MutableState<String>): String {
    return state.value
}

private fun writeLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readNextWireId(state: MutableIntState): Int {
    return state.intValue
}

private fun writeNextWireId(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readUndoStack(state: MutableState<List<WireEditorSnapshot>>): List<WireEditorSnapshot> {
    return state.value
}

private fun writeUndoStack(state: MutableState<List<WireEditorSnapshot>>, value: List<WireEditorSnapshot>) {
    state.value = value
}

private fun readRedoStack(state: MutableState<List<WireEditorSnapshot>>): List<WireEditorSnapshot> {
    return state.value
}

private fun writeRedoStack(state: MutableState<List<WireEditorSnapshot>>, value: List<WireEditorSnapshot>) {
    state.value = value
}

private fun onTeachingTerminalClick(
    step: TeachingWiringStep?,
    view: View,
    feedback: MutableState<kv0<Int, String>?>,
    pendingTerminal: MutableState<TerminalRef?>,
    definition: ScenarioDefinition,
    router: OrthogonalWireRouter,
    map: Map<String, String>,
    hint: MutableState<String>,
    note: MutableState<String>,
    wires: MutableState<List<WireConnection>>,
    wireIdCounter: MutableIntState,
    heldIds: MutableState<Set<String>>,
    undoStack: MutableState<List<WireEditorSnapshot>>,
    editStates: SnapshotStateMap<String, String>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    redoStack: MutableState<List<WireEditorSnapshot>>,
    script: TeachingScript?,
    teachingPhase: MutableState<TeachingPhase>,
    status: MutableState<String>,
    wiringMode: MutableState<Boolean>,
    stepIndex: MutableIntState,
    attempts: MutableIntState,
    dialog: MutableState<TeachingDialog>,
    terminal: TerminalRef,
) {
    // With no current wiring step, a click does nothing at all, not even a refusal.
    val s = step ?: return
    // The step's own terminal ref is kept, not the clicked one. Either end may be picked first, so
    // the wire's direction follows click order.
    val accepted = when (terminal) {
        s.from -> s.from
        s.to -> s.to
        else -> null
    }
    if (accepted == null) {
        teachingRefuse(view, feedback)
        return
    }
    val first = readPendingTerminal(pendingTerminal)
    if (first == null) {
        writePendingTerminal(pendingTerminal, accepted)
        hapticTick(view)
        return
    }
    if (first == accepted) {
        // 点回同一个端子：取消这次选择，不按失败计数
        writePendingTerminal(pendingTerminal, null)
        hapticTick(view)
        return
    }
    val ok = addWire(
        definition, router, map, hint, note, wires, wireIdCounter, heldIds,
        undoStack, editStates, instances, removedIds, positions, redoStack,
        first, accepted,
    )
    // The pending terminal is cleared even when addWire fails, so a retry needs both ends picked
    // again.
    writePendingTerminal(pendingTerminal, null)
    if (ok) {
        hapticConfirm(view)
        // Teaching moves to the next step only after the wire is accepted.
        advanceTeaching(script, teachingPhase, pendingTerminal, status, wiringMode, stepIndex, attempts, dialog)
    } else {
        hapticReject(view)
    }
}

/** 把当前状态压入撤销栈（最多保留 100 条），并清空重做栈。 */
private fun pushHistory(
    undoStack: MutableState<List<WireEditorSnapshot>>,
    map: SnapshotStateMap<String, String>,
    wires: MutableState<List<WireConnection>>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wireIdCounter: MutableIntState,
    redoStack: MutableState<List<WireEditorSnapshot>>,
) {
    // A new edit invalidates any redo path. takeLast keeps the newest 100, so the 101st push drops
    // the oldest entry.
    undoStack.value = (undoStack.value + snapshot(map, wires, instances, removedIds, positions, wireIdCounter)).takeLast(100)
    redoStack.value = emptyList()
}

private fun redo(
    redoStack: MutableState<List<WireEditorSnapshot>>,
    undoStack: MutableState<List<WireEditorSnapshot>>,
    map: SnapshotStateMap<String, String>,
    wires: MutableState<List<WireConnection>>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wireIdCounter: MutableIntState,
    selectedTerminal: MutableState<TerminalRef?>,
    status: MutableState<String>,
) {
    if (redoStack.value.isEmpty()) return
    // The target is read before the redo stack is shortened, because dropLast returns a new list
    // and the last entry would otherwise be lost.
    val next = redoStack.value.last()
    // The current state is snapshotted before the restore runs. Otherwise the undo entry would
    // capture the state being restored instead of the one being left.
    undoStack.value += snapshot(map, wires, instances, removedIds, positions, wireIdCounter)
    redoStack.value = redoStack.value.dropLast(1)
    restore(map, wires, instances, removedIds, positions, wireIdCounter, selectedTerminal, next)
    status.value = "\u5df2\u6062\u590d\u4e0b\u4e00\u6b65"
}

/** 按端子当前位置，为连到该器件的导线重新直角走线。 */
private fun refreshWiresFor(
    wires: MutableState<List<WireConnection>>,
    definition: ScenarioDefinition,
    deviceMap: Map<String, DeviceDefinition>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    instanceId: String,
) {
    // This returns early when no wire touches the instance, which skips building the scenario and
    // router.
    if (wires.value.isEmpty() || wires.value.none { it.from.instanceId == instanceId || it.to.instanceId == instanceId }) return
    val liveDefinition = buildScenario(definition, deviceMap, instances, removedIds, positions)
    val liveRouter = OrthogonalWireRouter(liveDefinition)
    val updated = wires.value.map { wire ->
        if (wire.from.instanceId == instanceId || wire.to.instanceId == instanceId) {
            val route = liveRouter.route(
                liveDefinition.terminalPosition(wire.from),
                liveDefinition.terminalPosition(wire.to),
            )
            // A null or empty route keeps the wire's previous path.
            if (!route.isNullOrEmpty()) wire.copy(route = route) else wire
        } else {
            wire
        }
    }
    // The state is only written when at least one route actually changed.
    if (updated != wires.value) wires.value = updated
}

private fun restore(
    map: SnapshotStateMap<String, String>,
    wires: MutableState<List<WireConnection>>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wireIdCounter: MutableIntState,
    selectedTerminal: MutableState<TerminalRef?>,
    snapshot: WireEditorSnapshot,
) {
    wires.value = snapshot.wires
    // The map is cleared before putAll so that instance states missing from the snapshot don't
    // survive the restore.
    map.clear()
    map.putAll(snapshot.states)
    instances.value = snapshot.addedInstances
    removedIds.value = snapshot.removedInstanceIds
    positions.value = snapshot.instancePositions
    wireIdCounter.intValue = snapshot.nextWireId
    // A half-chosen terminal is not carried across a restore.
    selectedTerminal.value = null
}

/** 点动器件松开后，若它要求先断后合，就把线圈已失电却仍处于吸合状态的接触器释放。 */
private fun settleMomentaryRelease(
    scenario: ScenarioDefinition,
    editStates: SnapshotStateMap<String, String>,
    definition: ScenarioDefinition,
    deviceMap: Map<String, DeviceDefinition>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wires: MutableState<List<WireConnection>>,
    undoStack: MutableState<List<WireEditorSnapshot>>,
    wireIdCounter: MutableIntState,
    redoStack: MutableState<List<WireEditorSnapshot>>,
    instanceId: String,
) {
    // An unknown instance id or a missing definition makes this a no-op.
    val device = scenario.instances.firstOrNull { it.id == instanceId }?.let { scenario.definitionOrNull(it) } ?: return
    if (!device.breakBeforeMake) return
    // The coils are evaluated as if this device were already released, even though its state was
    // just written.
    val result = CircuitSimulator.evaluate(
        buildScenario(definition, deviceMap, instances, removedIds, positions),
        readWires(wires),
        editStates.toMap(),
        hz.c,
        releasedInstanceIds = setOf(instanceId),
    )
    // These are contactors whose coil is now off but whose stored state is still the energized
    // one.
    val broken = scenario.instances.filter { instance ->
        val d = scenario.definitionOrNull(instance)
        d != null &&
            d.electrical?.model == "contactor" &&
            instance.id !in result.energizedCoilInstanceIds &&
            editStates[instance.id] == d.stateFor("energized", "closed")
    }
    // commit is skipped when no contactor needs releasing.
    if (broken.isNotEmpty()) {
        commit(undoStack, editStates, wires, instances, removedIds, positions, wireIdCounter, redoStack) {
            broken.forEach { instance ->
                val d = scenario.definitionFor(instance)
                editStates[instance.id] = d.stateFor("deEnergized", "open")
            }
        }
    }
}

private fun snapshot(
    map: SnapshotStateMap<String, String>,
    wires: MutableState<List<WireConnection>>,
    instances: MutableState<List<DeviceInstance>>,
    removedIds: MutableState<Set<String>>,
    positions: MutableState<Map<String, Vec2>>,
    wireIdCounter: MutableIntState,
) = WireEditorSnapshot(
    readWires(wires),
    map.toMap(),
    readAddedInstances(instances),
    readRemovedIds(removedIds),
    readInstancePositions(positions),
    readNextWireId(wireIdCounter),
)

/** 开始教学前检查脚本所需的器件；有缺的列出清单，否则请求确认开始。 */
private fun startTeaching(
    script: TeachingScript?,
    definition: ScenarioDefinition,
    deviceMap: Map<String, DeviceDefinition>,
    dialog: MutableState<TeachingDialog>,
) {
    if (script == null) return
    // Scenario definitions are merged with deviceMap. On a duplicate key the deviceMap entry wins,
    // because Map plus keeps the right-hand value.
    val missing = script.resolveMissing(definition.copy(definitions = definition.definitions + deviceMap))
    if (missing.isNotEmpty()) {
        writeTeachingDialog(dialog, TeachingDialog.Missing(missing))
        return
    }
    writeTeachingDialog(dialog, TeachingDialog.StartConfirm)
}

/** 教学中只接受当前步骤高亮的器件；其余器件给出拒绝提示，不计次数。 */
private fun teachingAcceptsDevice(
    step: TeachingTestStep?,
    view: View,
    feedback: MutableState<kv0<Int, String>?>,
    teachingCount: MutableIntState,
    instance: DeviceInstance,
): Boolean {
    // A null step counts as a refusal, unlike the wiring click handler, which returns silently.
    val target = step ?: run {
        teachingRefuse(view, feedback)
        return false
    }
    if (instance.id !in target.highlight) {
        teachingRefuse(view, feedback)
        return false
    }
    // The count increases only for accepted devices.
    writeTeachingCount(teachingCount, readTeachingCount(teachingCount) + 1)
    return true
}

/** 只有处于测试阶段、且器件在当前步骤的高亮中时，才允许按下。 */
private fun teachingAllowsDevicePress(
    step: TeachingTestStep?,
    teachingPhase: MutableState<TeachingPhase>,
    instance: DeviceInstance,
): Boolean {
    // A null step or any phase other than Test blocks the press.
    return readTeachingPhase(teachingPhase) == TeachingPhase.Test &&
        step?.highlight?.contains(instance.id) == true
}

private fun teachingRefuse(view: View, feedback: MutableState<kv0<Int, String>?>) {
    hapticReject(view)
    // Each refusal stores a new pair whose counter is one higher (the first refusal gives 1).
    // Repeated refusals carry the same text, so the counter is what makes each value differ.
    writeFeedback(feedback, kv0((readFeedback(feedback)?.c() ?: 0) + 1, "\u8bf7\u6309\u7167\u6b65\u9aa4\u6765"))
}
