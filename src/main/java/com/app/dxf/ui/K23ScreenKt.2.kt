package com.app.dxf.ui

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import com.app.dxf.k23.CircuitSimulator
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.EnergyPreferences
import com.app.dxf.k23.LayoutPreferences
import com.app.dxf.k23.OrthogonalWireRouter
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SceneHistory
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.TeachingRepository
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.backfillInstanceRatings
import com.app.dxf.k23.failureHint
import com.app.dxf.k23.isSatisfied
import com.app.dxf.k23.stateFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun K23Workbench(
    baseScenario: ScenarioDefinition,
    context: Context,
    subjectId: String,
    assetRoot: String,
    components: List<ComponentLibraryItem>,
    onClose: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val currentView = LocalView.current
    val subjectName = remember(context, subjectId) { projectDisplayTitle(context, subjectId) }
    val savedSceneState = remember(baseScenario.id) { SceneStatePreferences.load(context, subjectId) }
    val savedHistoryState = remember(baseScenario.id) { SceneStatePreferences.loadHistory(context, subjectId) }
    val assetImageStore = remember(context, assetRoot) { AssetImageStore(context, assetRoot) }

    // Default layout of the scenario: instance id -> position
    val instanceRemap = remember(baseScenario) {
        baseScenario.instances.associate { it.id to it.position }
    }

    val componentsMap = remember(components) { components.associate { it.definition.id to it.definition } }

    val restoredContent = remember(baseScenario, savedSceneState, componentsMap, context, subjectId) {
        // On an id clash, the library definition replaces the scenario's own.
        val all = baseScenario.definitions + componentsMap

        // Added instances whose definition is unknown are dropped, and for duplicate ids only the
        // first is kept before ratings are backfilled.
        val rebuiltAdded = backfillInstanceRatings(
            (savedSceneState?.addedInstances ?: emptyList())
                .filter { all.containsKey(it.definitionId) }
                .distinctBy { it.id },
            all
        )

        val instancesById = (baseScenario.instances + rebuiltAdded).associateBy { it.id }
        val baseIds = baseScenario.instances.map { it.id }.toSet()

        val loadedInstancePositions = savedSceneState?.instancePositions ?: emptyMap()
        // When the saved scene holds no positions, the stored layout is loaded instead. Otherwise
        // the scenario's default layout is used here.
        val loadedPositions = if (loadedInstancePositions.isEmpty()) {
            LayoutPreferences.load(context, instanceRemap, subjectId)
        } else {
            instanceRemap
        }

        // Only base-scenario instances can be recorded as removed, and unknown ids are ignored.
        val removedIds = (savedSceneState?.removedInstanceIds ?: emptySet())
            .filter { it in baseIds }
            .toSet()

        // For an id present in both maps, the value from loadedPositions wins. Positions for
        // instances that no longer exist are dropped.
        val mergedPositions = (loadedInstancePositions + loadedPositions)
            .filterKeys { instancesById.containsKey(it) }

        // Wires whose ends no longer resolve to an instance and definition are discarded.
        val mergedWires = (savedSceneState?.wires ?: emptyList())
            .filter { it.isResolvableIn(instancesById, all) }

        RestoredSceneContent(
            addedInstances = rebuiltAdded,
            removedInstanceIds = removedIds,
            instancePositions = mergedPositions,
            wires = mergedWires
        )
    }

    val instancePositionsState = remember(baseScenario) {
        mutableStateOf(restoredContent.instancePositions)
    }
    val instancePositions by instancePositionsState

    val addedInstancesState = remember(baseScenario) {
        mutableStateOf(restoredContent.addedInstances)
    }
    val addedInstances by addedInstancesState

    val nextGeneratedInstanceState = remember(baseScenario) {
        // Numbering for newly placed instances continues after the restored ones, so 3 restored
        // instances give 4.
        mutableIntStateOf(restoredContent.addedInstances.size + 1)
    }

    val removedInstanceIdsState = remember(baseScenario) {
        mutableStateOf(restoredContent.removedInstanceIds)
    }
    val removedInstanceIds by removedInstanceIdsState

    // Base scenario with removals, added instances, moved positions and library definitions applied
    fun buildScenario(): ScenarioDefinition {
        val instances = (baseScenario.instances.filterNot { it.id in removedInstanceIds } + addedInstances)
            .map { instance -> instancePositions[instance.id]?.let { instance.copy(position = it) } ?: instance }
        return baseScenario.copy(
            definitions = baseScenario.definitions + componentsMap,
            instances = instances
        )
    }

    val scenario = remember(
        baseScenario,
        instancePositions,
        addedInstances,
        removedInstanceIds,
        componentsMap
    ) {
        buildScenario()
    }

    val wireRouter = remember(scenario) {
        OrthogonalWireRouter(scenario)
    }

    val showPlacementChooserState = remember(baseScenario) { mutableStateOf(false) }
    val showLibraryState = remember(baseScenario) { mutableStateOf(false) }
    var isAutoSaving by remember(baseScenario) { mutableStateOf(false) }
    val editingDeviceState = remember(baseScenario) { mutableStateOf<DeviceInstance?>(null) }
    val pendingPlacementState = remember(baseScenario) { mutableStateOf<ComponentLibraryItem?>(null) }
    val recentComponentIdsState = remember(baseScenario) {
        mutableStateOf(RecentComponentPreferences.load(context))
    }
    // States are seeded once per scenario, from the saved state or else the instance's initial
    // state. Instances added later are not seeded here.
    val states = remember(baseScenario) {
        mutableStateMapOf<String, String>().apply {
            scenario.instances.forEach { instance ->
                put(instance.id, savedSceneState?.states?.get(instance.id) ?: instance.initialState)
            }
        }
    }

    val wiresState = remember(baseScenario) { mutableStateOf(restoredContent.wires) }
    val wires by wiresState

    val manuallyClosedContactorIdsState = remember(baseScenario) { mutableStateOf(emptySet<String>()) }
    val manuallyClosedContactorIds by manuallyClosedContactorIdsState

    val pendingTerminalState = remember(baseScenario) { mutableStateOf<TerminalRef?>(null) }

    val statusState = remember(baseScenario) { mutableStateOf("点端子接线 · 拖动空白处平移 · 双指缩放") }
    var status by statusState

    val warningMessageState = remember(baseScenario) { mutableStateOf<String?>(null) }
    var warningMessage by warningMessageState

    val nextWireIdState = remember(baseScenario) { mutableIntStateOf(savedSceneState?.nextWireId ?: 1) }
    val nextWireId by nextWireIdState

    // Saved history is checked against the current scenario and library before it is used, so undo
    // cannot restore something that no longer resolves.
    val initialUndoState = remember(baseScenario, savedHistoryState, componentsMap) {
        val mappedUndo = savedHistoryState.undo.map { it.toEditorSnapshot().sanitized(baseScenario, componentsMap) }
        val mappedRedo = savedHistoryState.redo.map { it.toEditorSnapshot().sanitized(baseScenario, componentsMap) }
        listOf(mappedUndo, mappedRedo)
    }

    val undoStackState = remember(baseScenario) { mutableStateOf(initialUndoState[0]) }
    val undoStack by undoStackState

    val redoStackState = remember(baseScenario) { mutableStateOf(initialUndoState[1]) }
    val redoStack by redoStackState

    // A fresh immutable copy is taken on each recomposition, so effects and the simulation see
    // state changes as a changed key.
    val effectiveStates = states.toMap()
    val deviceIds = remember(scenario) {
        scenario.instances.map { it.id to it.definitionId }
    }

    // The keys are compared by equality, and deviceIds stays equal when an instance is only moved,
    // so a drag alone does not re-run the simulation.
    val simulation = remember(wires, effectiveStates, manuallyClosedContactorIds, deviceIds) {
        CircuitSimulator.evaluate(
            scenario,
            wires,
            effectiveStates,
            manuallyClosedContactorIds
        )
    }

    // Debounced auto-save of the scene and its undo/redo history
    LaunchedEffect(
        wires,
        effectiveStates,
        instancePositions,
        addedInstances,
        removedInstanceIds,
        manuallyClosedContactorIds,
        undoStack,
        redoStack
    ) {
        // Any key change cancels this effect during the delay and starts it again, so only a quiet
        // period of 280 ms leads to a write.
        isAutoSaving = true
        delay(280)
        val persistedStates = states.toMap().toMutableMap()
        // Momentary devices are saved in their released state
        scenario.instances.forEach { instance ->
            val def = scenario.definitionOrNull(instance) ?: return@forEach
            if (def.interactionType == "momentary") {
                persistedStates[instance.id] = def.stateOrder.firstOrNull() ?: def.defaultState
            }
        }
        val sceneState = PersistedSceneState(
            addedInstances = addedInstances,
            removedInstanceIds = removedInstanceIds,
            instancePositions = instancePositions,
            states = persistedStates,
            wires = wires,
            nextWireId = nextWireId
        )
        // At most 24 entries from the front of each stack are persisted.
        val persistedUndo = undoStack.take(24).map { it.toPersistedScene() }
        val persistedRedo = redoStack.take(24).map { it.toPersistedScene() }
        // Storage writes run off the main thread.
        withContext(Dispatchers.IO) {
            SceneStatePreferences.save(context, subjectId, sceneState)
            SceneStatePreferences.saveHistory(context, subjectId, SceneHistory(persistedUndo, persistedRedo))
        }
        withContext(Dispatchers.Main) {
            isAutoSaving = false
        }
    }

    LaunchedEffect(simulation.instanceStates, scenario.id) {
        scenario.instances.forEach { instance ->
            val model = scenario.definitionFor(instance)
            // Only controlled devices follow the simulation, and a manually closed contactor keeps
            // its state.
            if (model.interactionType != "controlled") return@forEach
            if (instance.id in manuallyClosedContactorIds) return@forEach
            val target = simulation.instanceStates[instance.id] ?: return@forEach
            // The state is written only when it differs, so an unchanged result does not restart
            // effects keyed on the states.
            if (states[instance.id] != target) {
                states[instance.id] = target
            }
        }
    }

    val thermalRelays = scenario.instances.filter {
        scenario.definitionFor(it).electrical.model == "thermal_overload_relay"
    }

    val thermalStateKey = thermalRelays.map { states[it.id] }
    val thermalCurrentKey = thermalRelays.map { simulation.currentByInstance[it.id] ?: 0f }
    val motorRunningStateKey = simulation.motorRunning
    val instanceIdKey = thermalRelays.map { it.id }

    LaunchedEffect(motorRunningStateKey, thermalCurrentKey, instanceIdKey, thermalStateKey) {
        monitorThermalRelays(
            thermalRelays,
            scenario,
            simulation,
            states,
            manuallyClosedContactorIdsState,
            undoStackState,
            wiresState,
            addedInstancesState,
            removedInstanceIdsState,
            instancePositionsState,
            nextWireIdState,
            redoStackState,
            statusState
        )
    }

    LaunchedEffect(simulation.motorRunning, thermalStateKey) {
        val anyTripped = thermalRelays.any { relay ->
            states[relay.id] == stateFor(scenario.definitionFor(relay), "tripped", "tripped")
        }
        // This warns when a relay has tripped yet the motor still runs, which means the trip did
        // not cut the supply.
        if (simulation.motorRunning && anyTripped) {
            warningMessage = "热继电器已动作，但电动机仍在运转：主回路没有经过接触器，跳闸后无法断电，请检查接线"
            status = warningMessage!!
        }
    }

    LaunchedEffect(simulation.openSecondaryTransformerIds, simulation.motorRunning) {
        // The open-secondary warning is raised only while the motor runs.
        if (simulation.openSecondaryTransformerIds.isNotEmpty() && simulation.motorRunning) {
            val commaJoinedIds = simulation.openSecondaryTransformerIds.joinToString("、")
            warningMessage = "危险：电流互感器二次开路（$commaJoinedIds），真实中开路点会产生危险高压，请立即接好二次回路或短接"
            status = warningMessage!!
        }
    }

    val energyMeterInstances = remember(scenario) {
        scenario.instances.filter {
            scenario.definitionOrNull(it)?.measurement?.quantity == "energy"
        }
    }

    // Keyed by scenario id rather than the rebuilt scenario, so accumulated energy survives edits
    // to the layout.
    val meterEnergyWh = remember(baseScenario.id) { mutableStateMapOf<String, Double>() }
    // The integration loop never restarts, so it reads the current meters and power through these
    // holders.
    val latestEnergyMeters by rememberUpdatedState(energyMeterInstances)
    val latestMeterPower by rememberUpdatedState(simulation.measuredPowerByInstance)

    LaunchedEffect(subjectId) {
        // Stored energy is moved from the scenario-id key to the subject-id key before it is read.
        EnergyPreferences.migrateNamespace(context, baseScenario.id, subjectId)
    }

    val meterIdKey = energyMeterInstances.map { it.id }

    LaunchedEffect(meterIdKey) {
        energyMeterInstances.forEach { meter ->
            if (meterEnergyWh[meter.id] == null) {
                meterEnergyWh[meter.id] = EnergyPreferences.load(context, subjectId, meter.id, meter.initialEnergyWh)
            }
        }
    }

    // Integrates meter power into energy every 250 ms and saves it at most every 2 s
    LaunchedEffect(baseScenario.id) {
        var lastIntegratedMark = SystemClock.elapsedRealtime()
        var lastEnergySaveMark = lastIntegratedMark
        while (true) {
            delay(250)
            val currentElapsedTime = SystemClock.elapsedRealtime()
            // hours is the time since the previous tick in milliseconds divided by 3.6E6 ms per
            // hour. One 250 ms tick at 1000 W adds 1000 × 250 / 3.6E6 ≈ 0.069 Wh.
            val hours = (currentElapsedTime - lastEnergySaveMark) / 3.6E6
            var changed = false
            latestEnergyMeters.forEach { meter ->
                val currentPower = latestMeterPower[meter.id] ?: 0f
                if (currentPower > 0f) {
                    val previousEnergy = meterEnergyWh[meter.id] ?: 0.0
                    meterEnergyWh[meter.id] = currentPower * hours + previousEnergy
                    changed = true
                }
            }
            // Energy is written to storage only when some meter gained energy and at least 2000 ms
            // have passed since the last write, so a reading can lag storage by up to about 2 s.
            if (changed && currentElapsedTime - lastIntegratedMark >= 2000L) {
                latestEnergyMeters.forEach { meter ->
                    EnergyPreferences.save(context, subjectId, meter.id, meterEnergyWh[meter.id] ?: 0.0)
                }
                lastIntegratedMark = currentElapsedTime
            }
            // This mark moves on every tick, whether or not anything was saved, so each tick
            // integrates only its own interval.
            lastEnergySaveMark = currentElapsedTime
        }
    }

    val teachingScript = remember(assetRoot) { TeachingRepository.load(context, assetRoot) }

    val teachingRunningState = remember(baseScenario) { mutableStateOf(false) }
    val teachingRunning by teachingRunningState
    val teachingPhaseState = remember(baseScenario) { mutableStateOf(TeachingPhase.Wiring) }
    var teachingPhase by teachingPhaseState
    val teachingIndexState = remember(baseScenario) { mutableIntStateOf(0) }
    var teachingIndex by teachingIndexState
    val teachingSelectedState = remember(baseScenario) { mutableStateOf<TerminalRef?>(null) }
    var teachingSelected by teachingSelectedState
    val teachingDialogState = remember(baseScenario) { mutableStateOf<TeachingDialog?>(null) }
    var teachingDialog by teachingDialogState
    val teachingHintState = remember(baseScenario) { mutableStateOf<String?>(null) }
    var teachingHint by teachingHintState
    val teachingToastState = remember(baseScenario) { mutableStateOf<Pair<String, Long>?>(null) }
    var teachingToast by teachingToastState
    val teachingActionsState = remember(baseScenario) { mutableIntStateOf(0) }
    var teachingActions by teachingActionsState
    val teachingSatisfiedState = remember(baseScenario) { mutableStateOf(false) }
    var teachingSatisfied by teachingSatisfiedState

    val teachingActive = teachingScript != null && teachingRunning

    val activeWiringStep = if (teachingActive && teachingPhase == TeachingPhase.Wiring) {
        teachingScript?.wiringSteps?.getOrNull(teachingIndex)
    } else null

    val teachingTestStep = if (teachingActive && teachingPhase == TeachingPhase.Test) {
        teachingScript?.testSteps?.getOrNull(teachingIndex)
    } else null

    BackHandler(enabled = teachingActive) {
        teachingDialog = TeachingDialog.ConfirmExit
    }

    LaunchedEffect(teachingRunning, teachingPhase, teachingIndex) {
        // Per-step progress is cleared whenever the step changes or teaching starts or stops.
        teachingSelected = null
        teachingHint = null
        teachingActions = 0
        teachingSatisfied = false
        if (teachingRunning) {
            // Release momentary devices at the start of each step
            scenario.instances.forEach { instance ->
                val instDef = scenario.definitionOrNull(instance)
                // A momentary device's released state is the first in its state order, or its
                // default state when the order is empty.
                if (instDef?.interactionType == "momentary") {
                    val offState = instDef.stateOrder.firstOrNull() ?: instDef.defaultState
                    if (states[instance.id] != offState) {
                        states[instance.id] = offState
                    }
                }
            }
        }
    }

    LaunchedEffect(teachingToast) {
        // Each new toast restarts the 6 s timer. Clearing it to null ends the effect early.
        if (teachingToast == null) return@LaunchedEffect
        delay(6000)
        teachingToast = null
    }

    val latestSimulation by rememberUpdatedState(simulation)

    // Moves to the next teaching step, switching from wiring to testing at the end of the wiring steps
    fun advanceTeaching() {
        // Without a script there is nothing to advance.
        val script = teachingScript ?: return
        teachingSelected = null
        teachingHint = null
        teachingSatisfied = false
        teachingActions = 0
        if (teachingPhase == TeachingPhase.Wiring) {
            // Missing wiring steps count as zero, so teaching moves straight to the test phase.
            if (teachingIndex + 1 < script.wiringSteps.orEmpty().size) {
                teachingIndex += 1
            } else {
                teachingPhase = TeachingPhase.Test
                teachingIndex = 0
            }
        } else if (teachingIndex + 1 < script.testSteps.orEmpty().size) {
            teachingIndex += 1
        } else {
            // After the last test step the index stays put and only the completion dialog is
            // shown.
            teachingDialog = TeachingDialog.Completed
        }
    }

    // Polls the test checks until they pass or the settle time runs out
    LaunchedEffect(
        teachingRunning,
        teachingPhase,
        teachingIndex,
        teachingActions,
        effectiveStates,
        manuallyClosedContactorIds
    ) {
        val activeStep = teachingTestStep ?: return@LaunchedEffect
        // A step that needs a user action does not start checking until at least one action has
        // been counted.
        if (activeStep.requireAction && teachingActions == 0) return@LaunchedEffect

        // At least 1200 ms is allowed for the circuit to settle, even when the step asks for less.
        val timeout = SystemClock.elapsedRealtime() + maxOf(activeStep.settleMs, 1200L)

        // Any change to the keys cancels this loop and starts a new one with a fresh timeout.
        while (true) {
            delay(50)
            val failedChecks = activeStep.checks.filter {
                !isSatisfied(it, latestSimulation)
            }
            if (failedChecks.isEmpty()) {
                teachingHint = null
                // A "confirm" step only marks itself satisfied and waits for the user. Any other
                // step advances on its own.
                if (activeStep.advance == "confirm") {
                    teachingSatisfied = true
                } else {
                    advanceTeaching()
                }
                return@LaunchedEffect
            }
            if (SystemClock.elapsedRealtime() >= timeout) {
                // On timeout, only the first failing check produces a hint.
                teachingHint = failureHint(failedChecks.first())
                return@LaunchedEffect
            }
        }
    }

    // The focus key is prefixed with "w" or "t" so wiring and test steps with the same id differ.
    // The focus is null when no point resolves.
    val highlightPositions = if (teachingActive) {
        if (activeWiringStep != null) {
            val wireEndpoints = listOfNotNull(
                scenario.terminalPositionOrNull(activeWiringStep.from),
                scenario.terminalPositionOrNull(activeWiringStep.to)
            )
            if (wireEndpoints.isNotEmpty()) {
                TeachingFocus("w" + activeWiringStep.id, wireEndpoints)
            } else null
        } else if (teachingTestStep != null) {
            val testEndpoints = teachingTestStep.highlight.mapNotNull { id ->
                scenario.instances.find { it.id == id }?.let { found ->
                    scenario.definitionOrNull(found)?.let { def -> found.visualCenter(def) }
                }
            }
            if (testEndpoints.isNotEmpty()) {
                TeachingFocus("t" + teachingTestStep.id, testEndpoints)
            } else null
        } else null
    } else null

    Scaffold(
        topBar = {
            WorkbenchTopBar(
                onClose,
                subjectName,
                teachingScript,
                teachingActive,
                teachingDialogState,
                baseScenario,
                componentsMap
            )
        },
        bottomBar = {
            WorkbenchBottomBar(
                teachingActive,
                activeWiringStep,
                teachingTestStep,
                teachingDialogState,
                teachingIndexState,
                teachingPhaseState,
                teachingScript,
                teachingSelectedState,
                teachingHintState,
                teachingSatisfiedState,
                teachingActionsState,
                showLibraryState,
                undoStackState,
                redoStackState,
                wiresState,
                states,
                addedInstancesState,
                removedInstanceIdsState,
                instancePositionsState,
                nextWireIdState,
                pendingTerminalState,
                statusState,
                pendingPlacementState,
                editingDeviceState,
                currentView,
                scenario,
                warningMessageState,
                showPlacementChooserState,
                context,
                subjectId
            )
        }
    ) { paddingValues ->
        WorkbenchContent(
            teachingScript,
            teachingDialogState,
            manuallyClosedContactorIdsState,
            undoStackState,
            wiresState,
            states,
            addedInstancesState,
            removedInstanceIdsState,
            instancePositionsState,
            nextWireIdState,
            redoStackState,
            instanceRemap,
            nextGeneratedInstanceState,
            baseScenario,
            meterEnergyWh,
            context,
            subjectId,
            showPlacementChooserState,
            showLibraryState,
            pendingTerminalState,
            editingDeviceState,
            pendingPlacementState,
            teachingPhaseState,
            teachingIndexState,
            teachingSelectedState,
            teachingHintState,
            teachingToastState,
            teachingActionsState,
            teachingSatisfiedState,
            teachingRunningState,
            statusState,
            teachingActive,
            activeWiringStep,
            teachingTestStep,
            scenario,
            assetImageStore,
            simulation,
            highlightPositions,
            components,
            warningMessageState,
            recentComponentIdsState,
            currentView,
            componentsMap,
            wireRouter,
            effectiveStates,
            coroutineScope,
            paddingValues
        )
    }
}
