package com.app.dxf.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.dxf.R
import com.app.dxf.k23.CircuitSimulator
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.ComponentLibraryRepository
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.EnergyPreferences
import com.app.dxf.k23.LayoutPreferences
import com.app.dxf.k23.OrthogonalWireRouter
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.RectD
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.SimulationResult
import com.app.dxf.k23.SubjectRepository
import com.app.dxf.k23.TeachingRepository
import com.app.dxf.k23.TeachingScript
import com.app.dxf.k23.TeachingTestStep
import com.app.dxf.k23.TeachingWiringStep
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.WiringExport
import com.app.dxf.k23.backfillInstanceRatings
import com.app.dxf.k23.failureHint
import com.app.dxf.k23.isSatisfied
import com.app.dxf.k23.stateFor
import com.app.dxf.k23.withDerivedPowerSource
import com.app.dxf.k23.withSupplyVoltage
import com.app.dxf.ui.theme.AccentPrimary
import com.app.dxf.ui.theme.DividerColor
import com.app.dxf.ui.theme.OutlineDark
import com.app.dxf.ui.theme.TextPrimary
import com.app.dxf.ui.theme.TextSecondary
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps how many entries of each stack the autosave writes. The in-memory undo stack is trimmed
 * separately, to 100 by pushHistory, so a long session holds more undo steps than survive a
 * restart.
 */
private const val HISTORY_LIMIT = 24

/**
 * Public so that UI tests can find the board canvas, which applies it through testTag.
 */
const val BOARD_TAG = "k23-board"

private val BoardBackground = Color(0xFFFDFDFD)

private val GridColor = Color(0xFFE5E7EB)

/**
 * Wire colour when the simulator reports neither current through the wire nor the wire in its
 * energized set.
 */
private val WireOffColor = Color(0xFF38414A)

/**
 * Wire colour when the simulator reports a positive current through the wire. It wins over the
 * potential colour.
 */
private val WireLiveColor = Color(0xFFFFD400)

/**
 * Wire colour when the wire is in the simulator's energized set but carries no current.
 */
private val WirePotentialColor = Color(0xFFFFE79A)

private val WireShadowColor = Color(0x33000000)

/**
 * Shared highlight colour: outlines of the selected device and wire, pending terminal rings, the
 * teaching halos, rings and dashed hint line, and the badge for a positive motor direction.
 */
private val SelectedColor = Color(0xFF19A974)

/**
 * Used for the load-failure text and for the filled disc drawn on a contactor whose visual state
 * is the closed one.
 */
private val ErrorColor = Color(0xFFD94841)

/**
 * Disc colour for terminals whose role maps to the live kind. It is also the fallback for any
 * other mapped kind.
 */
private val SourceLiveColor = Color(0xFFE53935)

private val SourceL1Color = Color(0xFFFFD600)

private val SourceL2Color = Color(0xFF2EAD5B)

private val SourceL3Color = Color(0xFFE53935)

private val SourceNeutralColor = Color(0xFF1565C0)

/**
 * Together with SourcePeGreen it paints protective-earth terminals as a yellow disc with a green
 * inner ring and a black centre.
 */
private val SourcePeYellow = Color(0xFFFFD600)

private val SourcePeGreen = Color(0xFF1B8A3A)

/**
 * Accent of the warning alert dialog, and the colour of the teaching hint text under the step
 * instruction.
 */
private val WarningColor = Color(0xFFC62828)

/**
 * Entry point of the screen. It loads the subject's scenario once per assetRoot and the component
 * library once per context. When the scenario fails to load it shows centred error text instead of
 * the board; otherwise it hands the scenario to K23Workbench. Only the asset root named custom has
 * its scenario adapted to supplyVoltage, with library definitions used to look up custom parts;
 * every other subject ignores supplyVoltage. subjectId keys the saved scene, layout and energy
 * data, while assetRoot selects the scenario, the images and the teaching script.
 */
@Composable
fun K23Screen(
    subjectId: String = "k23",
    assetRoot: String = subjectId,
    supplyVoltage: Int? = null,
    onBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // A load failure is kept as a Result and shown below instead of breaking composition; loading
    // reruns only when assetRoot changes.
    val scenarioResult = remember(assetRoot) {
        runCatching { SubjectRepository.load(context, assetRoot) }
    }
    val customComponents = remember(context) {
        // A failing library load becomes an empty list, so a broken library never blocks the
        // board. The drawer then offers no items and the library adds no definitions.
        runCatching { ComponentLibraryRepository.load(context) }.getOrDefault(emptyList())
    }

    // Only a scenario load error reaches the fallback box, because library errors were already
    // absorbed above.
    val error = scenarioResult.exceptionOrNull()
    if (error != null) {
        Box(modifier = Modifier.fillMaxSize().background(BoardBackground), contentAlignment = Alignment.Center) {
            Text(
                "${assetRoot.uppercase()} 数据加载失败：${error.message ?: "未知错误"}",
                color = ErrorColor
            )
        }
        // Returning here skips the workbench entirely, so none of its state, effects or saved data
        // are touched while the scenario cannot load.
        return
    }

    // After the failure branch the Result is a success, so this early return is taken only if the
    // loaded value itself is null.
    val scenario = scenarioResult.getOrNull() ?: return
    // Recomputed when the scenario, the voltage or the asset root changes.
    val adaptedScenario = remember(scenario, supplyVoltage, assetRoot) {
        if (assetRoot == "custom") {
            // associate keeps the last value for a key, so a later library item with an id already
            // seen replaces the earlier one.
            val customLookup = customComponents.associate { it.definition.id to it.definition }
            scenario.withSupplyVoltage(supplyVoltage, customLookup)
        } else scenario
    }
    K23Workbench(adaptedScenario, context, subjectId, assetRoot, customComponents, onBack)
}

/**
 * Picks the library thumbnail. It uses the definition's previewImage if set, otherwise the image
 * of its default state, otherwise the first state image in the map's iteration order. The result
 * is null when no path is found or when the store returns null for that path.
 */
private fun loadPreviewImage(
    store: AssetImageStore,
    definition: DeviceDefinition
): ImageBitmap? {
    val assetPath = definition.previewImage
        ?: definition.states[definition.defaultState]
        ?: definition.states.values.firstOrNull()
    return assetPath?.let { store.get(definition.assetRoot, it) }
}

/**
 * The position is taken to be in root coordinates, so canvasOrigin, the board's position in the
 * root, is subtracted first. Then the camera pan is removed and the zoom divided out, which
 * inverts the board's draw transform. With the canvas at (0, 100), pan (50, 20), zoom 2 and a drop
 * at (250, 320), the device centre lands at board point (100, 100). The state objects are read at
 * drop time, so the camera used is the one in place when the finger lifts.
 */
private fun dropLibraryItem(
    onDrop: (ComponentLibraryItem, Vec2) -> Unit,
    canvasOrigin: MutableState<Offset>,
    cameraOffset: MutableState<Offset>,
    cameraScale: MutableFloatState,
    item: ComponentLibraryItem,
    position: Offset
) {
    // Converts the drop point from screen space into board coordinates.
    onDrop(
        item,
        Vec2(
            (position.x - canvasOrigin.value.x - cameraOffset.value.x) / cameraScale.floatValue,
            (position.y - canvasOrigin.value.y - cameraOffset.value.y) / cameraScale.floatValue
        )
    )
}

/**
 * Holds every piece of editor and teaching state for one scenario and connects it to the
 * simulator, the effects and the three parts of the scaffold. Most state is remembered with
 * baseScenario as key, so a different scenario starts from fresh state rebuilt from its restored
 * scene, while ordinary recompositions keep the state. Derived values such as the live scenario,
 * the router and the simulation result are recomputed from this state. Handlers further down
 * receive the MutableState objects rather than their values, so they read and write the current
 * state even from callbacks captured earlier.
 */
@Composable
private fun K23Workbench(
    baseScenario: ScenarioDefinition,
    context: Context,
    subjectId: String,
    assetRoot: String,
    components: List<ComponentLibraryItem>,
    onBack: (() -> Unit)?
) {
    val coroutineScope = rememberCoroutineScope()
    val currentView = LocalView.current
    val subjectName = remember(context, subjectId) { projectDisplayTitle(context, subjectId) }
    // Read once per scenario id. When it is null, every restored value below falls back to the
    // scenario's own defaults.
    val savedSceneState = remember(baseScenario.id) { SceneStatePreferences.load(context, subjectId) }
    // Saved undo and redo entries. They are sanitized against the current definitions before use,
    // in initialHistory.
    val savedHistory = remember(baseScenario.id) { SceneStatePreferences.loadHistory(context, subjectId) }
    // One image cache per asset root. Each lookup also passes the definition's own assetRoot.
    val assetImageStore = remember(context, assetRoot) { AssetImageStore(context, assetRoot) }

    // Default layout of the scenario: instance id -> position
    val defaultPositions = remember(baseScenario) {
        // Positions as authored in the scenario. They are the base layout and the target of the
        // teaching reset.
        baseScenario.instances.associate { it.id to it.position }
    }

    // Library definitions keyed by id. Wherever they are merged with scenario definitions they are
    // added on the right, so a library entry replaces a scenario entry with the same id.
    val componentsMap = remember(components) { components.associate { it.definition.id to it.definition } }

    // Rebuilds the saved scene against what exists now. Entries that point at unknown definitions,
    // unknown terminals or ids outside the scenario are dropped here.
    val restoredContent = remember(baseScenario, savedSceneState, componentsMap, context, subjectId) {
        val definitions = baseScenario.definitions + componentsMap

        // An added instance is kept only if its definition is known, and the first of any
        // duplicated id wins. The survivors then pass through backfillInstanceRatings.
        val rebuiltAdded = backfillInstanceRatings(
            (savedSceneState?.addedInstances ?: emptyList())
                .filter { definitions.containsKey(it.definitionId) }
                .distinctBy { it.id },
            definitions
        )

        val instancesById = (baseScenario.instances + rebuiltAdded).associateBy { it.id }
        val baseIds = baseScenario.instances.map { it.id }.toSet()

        val loadedInstancePositions = savedSceneState?.instancePositions ?: emptyMap()
        // The separately saved layout is used only when the scene carries no positions at all. A
        // scene with positions for instances a and b uses the defaults with those two laid over
        // them. A scene with none uses LayoutPreferences, which is handed the defaults.
        val loadedPositions = if (loadedInstancePositions.isEmpty()) {
            LayoutPreferences.load(context, defaultPositions, subjectId)
        } else {
            defaultPositions
        }

        // Only ids of base instances are kept. Deleted added instances are already absent from
        // addedInstances, so their ids add nothing here.
        val removedIds = (savedSceneState?.removedInstanceIds ?: emptySet())
            .filter { it in baseIds }
            .toSet()

        // For an id present in both maps, the saved scene's position wins. Positions for
        // instances that no longer exist are dropped.
        val mergedPositions = (loadedPositions + loadedInstancePositions)
            .filterKeys { instancesById.containsKey(it) }

        // A wire survives only if both of its ends resolve (see isResolvableIn). Its saved route
        // points are kept as they were.
        val mergedWires = (savedSceneState?.wires ?: emptyList())
            .filter { it.isResolvableIn(instancesById, definitions) }

        RestoredSceneContent(
            addedInstances = rebuiltAdded,
            removedInstanceIds = removedIds,
            instancePositions = mergedPositions,
            wires = mergedWires
        )
    }

    // The initial value is taken from restoredContent once per baseScenario. Later changes to
    // restoredContent's inputs do not reach this state until the base scenario changes.
    val instancePositionsState = remember(baseScenario) {
        mutableStateOf(restoredContent.instancePositions)
    }
    val instancePositions by instancePositionsState

    // Added instances start from the restored list. New drops are appended here through commit.
    val addedInstancesState = remember(baseScenario) {
        mutableStateOf(restoredContent.addedInstances)
    }
    val addedInstances by addedInstancesState

    // Suffix counter for generated instance ids. It starts one past the number of added instances,
    // and addLibraryComponent still skips any id already in the scenario.
    val nextGeneratedInstanceState = remember(baseScenario) {
        mutableIntStateOf(restoredContent.addedInstances.size + 1)
    }

    // Base instance ids the user deleted. buildScenario leaves them out.
    val removedInstanceIdsState = remember(baseScenario) {
        mutableStateOf(restoredContent.removedInstanceIds)
    }
    val removedInstanceIds by removedInstanceIdsState


    // buildScenario reads the state objects directly, so these keys decide when the merged
    // scenario is rebuilt: on any move, addition, removal or library change.
    val scenario = remember(
        baseScenario,
        instancePositions,
        addedInstances,
        removedInstanceIds,
        componentsMap
    ) {
        buildScenario(baseScenario, componentsMap, addedInstancesState, removedInstanceIdsState, instancePositionsState)
    }

    // A new router is built for each rebuilt scenario, so new wires are routed against the current
    // scenario, positions included.
    val wireRouter = remember(scenario) {
        OrthogonalWireRouter(scenario)
    }

    // Edit mode starts off for each scenario, so taps first operate devices. Wiring, moving and
    // deleting outside teaching all need the edit toggle.
    val editModeState = remember(baseScenario) { mutableStateOf(false) }
    // The drawer shows only while both this flag and edit mode are true. Leaving edit mode and
    // starting teaching both set it back to false.
    val libraryVisibleState = remember(baseScenario) { mutableStateOf(false) }
    var isAutoSaving by remember(baseScenario) { mutableStateOf(false) }
    // Device and wire selection. The select handlers keep at most one of the two set.
    val selectedDeviceIdState = remember(baseScenario) { mutableStateOf<String?>(null) }
    val selectedWireIdState = remember(baseScenario) { mutableStateOf<String?>(null) }
    val recentComponentIdsState = remember(baseScenario) {
        mutableStateOf(RecentComponentPreferences.load(context))
    }
    // Device state per instance, seeded from the saved scene or from each instance's initialState.
    // Only instances present at first composition get an entry here. Devices dropped later get
    // theirs from addLibraryComponent, and undo and redo replace the whole map.
    val states = remember(baseScenario) {
        mutableStateMapOf<String, String>().apply {
            scenario.instances.forEach { instance ->
                put(instance.id, savedSceneState?.states?.get(instance.id) ?: instance.initialState)
            }
        }
    }

    val wiresState = remember(baseScenario) { mutableStateOf(restoredContent.wires) }
    val wires by wiresState

    // Contactors held closed by a long press. This set is never persisted, and thermal trips and
    // the teaching reset clear it.
    val manuallyClosedContactorIdsState = remember(baseScenario) { mutableStateOf(emptySet<String>()) }
    val manuallyClosedContactorIds by manuallyClosedContactorIdsState

    // First terminal picked for a new wire outside teaching. Null means the next terminal tap
    // starts a wire.
    val pendingTerminalState = remember(baseScenario) { mutableStateOf<TerminalRef?>(null) }

    val statusState = remember(baseScenario) { mutableStateOf("点端子接线 · 拖动空白处平移 · 双指缩放") }
    var status by statusState

    // When this is non-null, the alert dialog shows its text. Most refusals also copy it into the
    // status line.
    val warningMessageState = remember(baseScenario) { mutableStateOf<String?>(null) }
    var warningMessage by warningMessageState

    // Number for the next committed wire id, wire_N. It is part of every history snapshot, so
    // undoing a wire also rolls the counter back and the next wire reuses that id.
    val nextWireIdState = remember(baseScenario) { mutableIntStateOf(savedSceneState?.nextWireId ?: 1) }
    val nextWireId by nextWireIdState

    // Both history stacks are sanitized against the current scenario and library, so a restored
    // undo step cannot bring back unknown instances or unresolvable wires. Index 0 holds the undo
    // stack and index 1 the redo stack.
    val initialHistory = remember(baseScenario, savedHistory, componentsMap) {
        val mappedUndo = savedHistory.undo.map { it.toEditorSnapshot().sanitized(baseScenario, componentsMap) }
        val mappedRedo = savedHistory.redo.map { it.toEditorSnapshot().sanitized(baseScenario, componentsMap) }
        listOf(mappedUndo, mappedRedo)
    }

    val undoStackState = remember(baseScenario) { mutableStateOf(initialHistory[0]) }
    val undoStack by undoStackState

    val redoStackState = remember(baseScenario) { mutableStateOf(initialHistory[1]) }
    val redoStack by redoStackState

    // Plain copy of the states map, taken on each recomposition. It serves as a value key: the
    // simulation and several effects restart whenever any device state differs from the previous
    // copy.
    val effectiveStates = states.toMap()
    // The simulation is keyed on these id pairs instead of on scenario. A pure position change
    // rebuilds scenario but does not rerun the simulator; adding, removing or redefining a device
    // does.
    val deviceIds = remember(scenario) {
        scenario.instances.map { it.id to it.definitionId }
    }

    // Evaluated synchronously during composition whenever the wiring, device states, forced
    // contactors or the device set change.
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
        // Any key change restarts this effect, so each new edit cancels a save still waiting in
        // the delay. Only state that stays unchanged for 280 ms is written: three edits 100 ms
        // apart produce one save, about 280 ms after the last.
        isAutoSaving = true
        delay(280)
        // Read after the delay, so the save reflects the latest states rather than those at the
        // start of the effect.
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
        // At most HISTORY_LIMIT entries, the newest ones at the end of each stack, are persisted.
        val persistedUndo = undoStack.takeLast(HISTORY_LIMIT).map { it.toPersistedScene() }
        val persistedRedo = redoStack.takeLast(HISTORY_LIMIT).map { it.toPersistedScene() }
        // The write runs on the IO dispatcher, and the flag is cleared back on the main
        // dispatcher.
        withContext(Dispatchers.IO) {
            SceneStatePreferences.save(context, subjectId, sceneState, persistedUndo, persistedRedo)
        }
        withContext(Dispatchers.Main) {
            isAutoSaving = false
        }
    }

    // Copies the simulator's verdict into devices whose interaction type is controlled, skipping
    // hand-forced contactors so that a long press keeps them closed. These writes bypass commit
    // and never create undo entries. Changing a state changes effectiveStates, so the simulation
    // then runs again with the updated states.
    LaunchedEffect(simulation.instanceStates, scenario.id) {
        scenario.instances.forEach { instance ->
            val definition = scenario.definitionFor(instance)
            if (definition.interactionType != "controlled") return@forEach
            if (instance.id in manuallyClosedContactorIds) return@forEach
            val target = simulation.instanceStates[instance.id] ?: return@forEach
            // Writes only when the state differs, which avoids state changes that would restart
            // the keyed effects.
            if (states[instance.id] != target) {
                states[instance.id] = target
            }
        }
    }

    // Recomputed on every composition. The lists derived below are compared by value, so only real
    // changes in relay ids, states or currents restart the monitor.
    val thermalRelays = scenario.instances.filter {
        scenario.definitionFor(it).electrical.model == "thermal_overload_relay"
    }

    val thermalStateKey = thermalRelays.map { states[it.id] }
    // A missing current counts as 0, so the key list keeps one entry per relay.
    val thermalCurrentKey = thermalRelays.map { simulation.currentByInstance[it.id] ?: 0f }
    val thermalRelayIdKey = thermalRelays.map { it.id }

    // Each restart cancels any trip delay in progress. monitorThermalRelays then starts the delay
    // again with the new currents and states.
    LaunchedEffect(simulation.motorRunning, thermalCurrentKey, thermalRelayIdKey, thermalStateKey) {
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

    // Raised only while the motor runs and at least one thermal relay is tripped. The effect sets
    // the warning but never clears it; the user dismisses the dialog.
    LaunchedEffect(simulation.motorRunning, thermalStateKey) {
        val anyTripped = thermalRelays.any { relay ->
            states[relay.id] == scenario.definitionFor(relay).stateFor("tripped", "tripped")
        }
        if (simulation.motorRunning && anyTripped) {
            warningMessage = "热继电器已动作，但电动机仍在运转：主回路没有经过接触器，跳闸后无法断电，请检查接线"
            status = warningMessage!!
        }
    }

    // Raised when the simulator lists transformers with an open secondary while the motor runs.
    // Their ids are joined into the message.
    LaunchedEffect(simulation.openSecondaryTransformerIds, simulation.motorRunning) {
        if (simulation.openSecondaryTransformerIds.isNotEmpty() && simulation.motorRunning) {
            val commaJoinedIds = simulation.openSecondaryTransformerIds.joinToString("、")
            warningMessage = "危险：电流互感器二次开路（$commaJoinedIds），真实中开路点会产生危险高压，请立即接好二次回路或短接"
            status = warningMessage!!
        }
    }

    // Instances whose definition measures energy. Each gets a running watt-hour total below.
    val energyMeterInstances = remember(scenario) {
        scenario.instances.filter {
            scenario.definitionOrNull(it)?.measurement?.quantity == "energy"
        }
    }

    // Running watt-hour totals per meter id, kept across scenario rebuilds. The teaching reset
    // puts base meters back to their initial totals.
    val meterEnergyWh = remember(baseScenario.id) { mutableStateMapOf<String, Double>() }
    // The integration loop below never restarts, so it reads the meter list and the power readings
    // through these updated-state holders to see their latest values.
    val latestEnergyMeters by rememberUpdatedState(energyMeterInstances)
    val latestMeterPower by rememberUpdatedState(simulation.measuredPowerByInstance)

    LaunchedEffect(subjectId) {
        EnergyPreferences.migrateNamespace(context, baseScenario.id, subjectId)
    }

    val meterIdKey = energyMeterInstances.map { it.id }

    // Loads a stored total only for meters that have none in memory, so adding a meter does not
    // reset the totals of meters already counting.
    LaunchedEffect(meterIdKey) {
        energyMeterInstances.forEach { meter ->
            if (meterEnergyWh[meter.id] == null) {
                meterEnergyWh[meter.id] = EnergyPreferences.load(context, subjectId, meter.id, meter.initialEnergyWh)
            }
        }
    }

    // Integrates meter power into energy every 250 ms and saves it at most every 2 s
    LaunchedEffect(baseScenario.id) {
        var lastEnergySaveMark = SystemClock.elapsedRealtime()
        var lastIntegratedMark = lastEnergySaveMark
        while (true) {
            delay(250)
            val currentElapsedTime = SystemClock.elapsedRealtime()
            // Elapsed milliseconds converted to hours, because totals are in watt-hours. The clock
            // measures the real elapsed time, so a late tick still counts its full duration. A 250
            // ms tick at 1000 adds 1000 × 250 / 3 600 000 ≈ 0.0694 Wh.
            val hours = (currentElapsedTime - lastIntegratedMark) / 3.6E6
            var changed = false
            latestEnergyMeters.forEach { meter ->
                val currentPower = latestMeterPower[meter.id] ?: 0f
                // Zero or negative readings add nothing, so a meter only counts up.
                if (currentPower > 0f) {
                    val previousEnergy = meterEnergyWh[meter.id] ?: 0.0
                    meterEnergyWh[meter.id] = currentPower * hours + previousEnergy
                    changed = true
                }
            }
            // All meters are saved at most once every two seconds, and only after a tick that
            // added energy. Energy gained since the last save exists only in memory until then.
            if (changed && currentElapsedTime - lastEnergySaveMark >= 2000L) {
                latestEnergyMeters.forEach { meter ->
                    EnergyPreferences.save(context, subjectId, meter.id, meterEnergyWh[meter.id] ?: 0.0)
                }
                lastEnergySaveMark = currentElapsedTime
            }
            // Moved forward on every tick, including ticks with no power, so idle time is never
            // credited later.
            lastIntegratedMark = currentElapsedTime
        }
    }

    // Null when the asset root has no teaching script. The teaching entry button and teaching bar
    // then never appear.
    val teachingScript = remember(assetRoot) { TeachingRepository.load(context, assetRoot) }

    val teachingRunningState = remember(baseScenario) { mutableStateOf(false) }
    val teachingRunning by teachingRunningState
    val teachingPhaseState = remember(baseScenario) { mutableStateOf(TeachingPhase.Wiring) }
    var teachingPhase by teachingPhaseState
    // Index into the current phase's step list, starting at 0.
    val teachingIndexState = remember(baseScenario) { mutableIntStateOf(0) }
    var teachingIndex by teachingIndexState
    val teachingSelectedState = remember(baseScenario) { mutableStateOf<TerminalRef?>(null) }
    var teachingSelected by teachingSelectedState
    val teachingDialogState = remember(baseScenario) { mutableStateOf<TeachingDialog?>(null) }
    var teachingDialog by teachingDialogState
    val teachingHintState = remember(baseScenario) { mutableStateOf<String?>(null) }
    var teachingHint by teachingHintState
    // The toast is a counter and message pair. The counter makes every refusal a new value even
    // when the text repeats, so the dismiss timer restarts.
    val teachingToastState = remember(baseScenario) { mutableStateOf<Pair<Int, String>?>(null) }
    var teachingToast by teachingToastState
    // Counts accepted user actions in the current test step. Steps that require an action wait
    // until it is non-zero.
    val teachingActionsState = remember(baseScenario) { mutableIntStateOf(0) }
    var teachingActions by teachingActionsState
    // Set when a confirm-type test step's checks pass. The user then moves on with Next.
    val teachingSatisfiedState = remember(baseScenario) { mutableStateOf(false) }
    var teachingSatisfied by teachingSatisfiedState

    val teachingActive = teachingScript != null && teachingRunning

    // An index outside the step list gives null rather than an exception, for example in a phase
    // with no steps.
    val activeWiringStep = if (teachingActive && teachingPhase == TeachingPhase.Wiring) {
        teachingScript?.wiringSteps?.getOrNull(teachingIndex)
    } else null

    val teachingTestStep = if (teachingActive && teachingPhase == TeachingPhase.Test) {
        teachingScript?.testSteps?.getOrNull(teachingIndex)
    } else null

    // While teaching, the system back gesture asks to leave teaching instead of leaving the
    // screen.
    BackHandler(enabled = teachingActive) {
        teachingDialog = TeachingDialog.ExitConfirm
    }

    // Starting or leaving teaching, and every step change, clears the picked terminal, the hint,
    // the action count and the satisfied flag.
    LaunchedEffect(teachingRunning, teachingPhase, teachingIndex) {
        teachingSelected = null
        teachingHint = null
        teachingActions = 0
        teachingSatisfied = false
        // Only while teaching runs: momentary devices go back to their first state, so a button
        // left pressed does not carry over into the next step. Leaving teaching leaves momentary
        // states alone.
        if (teachingRunning) {
            // Release momentary devices at the start of each step
            scenario.instances.forEach { instance ->
                val instDef = scenario.definitionOrNull(instance)
                if (instDef?.interactionType == "momentary") {
                    val offState = instDef.stateOrder.firstOrNull() ?: instDef.defaultState
                    if (states[instance.id] != offState) {
                        states[instance.id] = offState
                    }
                }
            }
        }
    }

    // Keyed on the whole pair, so a new refusal within six seconds restarts the timer instead of
    // letting the old timer clear the new toast.
    LaunchedEffect(teachingToast) {
        if (teachingToast == null) return@LaunchedEffect
        delay(6000)
        teachingToast = null
    }

    // The polling loop below outlives single compositions, so it reads the newest simulation
    // through this holder.
    val latestSimulation by rememberUpdatedState(simulation)


    // Polls the test checks until they pass or the settle time runs out
    LaunchedEffect(
        teachingRunning,
        teachingPhase,
        teachingIndex,
        teachingActions,
        effectiveStates,
        manuallyClosedContactorIds
    ) {
        // Only a test step starts polling. Wiring steps advance from terminal taps instead.
        val activeStep = teachingTestStep ?: return@LaunchedEffect
        // A step that requires an action stays idle until a tap or press on a highlighted device
        // raises the action count, which restarts this effect.
        if (activeStep.requireAction && teachingActions == 0) return@LaunchedEffect

        // Every restart, including one caused by any device state change, starts a new timeout of
        // at least 1.2 s. A step with settleMs 500 still gets 1200 ms, and one with 3000 gets 3000
        // ms.
        val timeout = SystemClock.elapsedRealtime() + maxOf(activeStep.settleMs, 1200L)

        while (true) {
            delay(50)
            // Each check is judged against the latest simulation every 50 ms.
            val failedChecks = activeStep.checks.filter {
                !it.isSatisfied(latestSimulation)
            }
            if (failedChecks.isEmpty()) {
                teachingHint = null
                // Confirm steps only mark themselves done and wait for Next. Other steps advance
                // at once.
                if (activeStep.advance == "confirm") {
                    teachingSatisfied = true
                } else {
                    advanceTeaching(
                        teachingScript, teachingPhaseState, teachingSelectedState, teachingHintState,
                        teachingSatisfiedState, teachingActionsState, teachingIndexState, teachingDialogState
                    )

                }
                return@LaunchedEffect
            }
            if (SystemClock.elapsedRealtime() >= timeout) {
                // At the timeout only the first failing check's hint is shown, and polling stops
                // until a key changes.
                teachingHint = failedChecks.first().failureHint()
                return@LaunchedEffect
            }
        }
    }

    // Camera target for the current step: the two terminals of a wiring step, or the visual
    // centres of a test step's highlighted devices. Endpoints or devices that cannot be found are
    // skipped, and with none left there is no focus. The w and t prefixes keep a wiring step and a
    // test step with equal ids apart.
    val teachingFocus = if (teachingActive) {
        if (activeWiringStep != null) {
            val wireEndpoints = listOfNotNull(
                scenario.terminalPositionOrNull(activeWiringStep.from),
                scenario.terminalPositionOrNull(activeWiringStep.to)
            )
            if (wireEndpoints.isNotEmpty()) {
                TeachingFocus("w" + activeWiringStep.id, wireEndpoints)
            } else null
        } else if (teachingTestStep != null) {
            // Each highlighted id that matches an instance with a known definition contributes
            // that instance's visual centre.
            val highlightedCenters = teachingTestStep.highlight.mapNotNull { id ->
                scenario.instances.find { it.id == id }?.let { found ->
                    scenario.definitionOrNull(found)?.let { def -> found.visualCenter(def) }
                }
            }
            if (highlightedCenters.isNotEmpty()) {
                TeachingFocus("t" + teachingTestStep.id, highlightedCenters)
            } else null
        } else null
    } else null

    Scaffold(
        topBar = {
            WorkbenchTopBar(
                onBack,
                subjectName,
                teachingScript,
                teachingActive,
                teachingDialogState,
                baseScenario,
                componentsMap
            ) { teachingDialog = TeachingDialog.Export(exportWiringJson(scenario, states, subjectId, assetRoot, wiresState)) }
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
                libraryVisibleState,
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
                selectedWireIdState,
                selectedDeviceIdState,
                currentView,
                scenario,
                warningMessageState,
                editModeState,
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
            defaultPositions,
            nextGeneratedInstanceState,
            baseScenario,
            meterEnergyWh,
            context,
            subjectId,
            editModeState,
            libraryVisibleState,
            pendingTerminalState,
            selectedDeviceIdState,
            selectedWireIdState,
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
            teachingFocus,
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

/**
 * Top row with an optional back button, the subject title, the export button and, when a teaching
 * script exists, the teaching entry button. onExport runs on each tap, so the export is built from
 * the wiring as it is at that moment.
 */
@Composable
private fun WorkbenchTopBar(
    onBack: (() -> Unit)?,
    subjectName: String,
    teachingScript: TeachingScript?,
    teachingActive: Boolean,
    teachingDialogState: MutableState<TeachingDialog?>,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    onExport: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button appears only when the caller supplies onBack.
        if (onBack != null) {
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { onBack() },
                shape = RoundedCornerShape(999.dp),
                color = Color(0xFFFFFFFF),
                shadowElevation = 1.dp,
                border = BorderStroke(0.5.dp, OutlineDark)
            ) {
                Box(modifier = Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                    Text(text = "\u2190", color = TextPrimary)
                }
            }
        }
        Text(
            text = subjectName,
            modifier = Modifier.weight(1f).padding(start = 8.dp, end = 8.dp),
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Export shows the current wiring as JSON, with a button that copies it.
            Surface(Modifier.clip(RoundedCornerShape(999.dp)).clickable { onExport() }, RoundedCornerShape(999.dp), Color.White, border = BorderStroke(0.5.dp, OutlineDark)) {
                Icon(painterResource(R.drawable.ic_copy), "导出", Modifier.padding(10.dp).size(18.dp), tint = TextPrimary)
            }
            // With no teaching script there is no entry button.
            if (teachingScript != null) {
                // While teaching runs, the entry button asks to exit instead of starting again.
                TeachingEntryButton(
                    teachingActive = teachingActive,
                    onClick = {
                        if (teachingActive) {
                            teachingDialogState.value = TeachingDialog.ExitConfirm
                        } else {
                            // Starting first checks the script against the merged definitions.
                            // This may open a missing-items dialog instead of the start
                            // confirmation.
                            requestTeachingStart(teachingScript, baseScenario, componentsMap, teachingDialogState)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Bottom sheet with the status line above either the teaching bar or the editing toolbar. Every
 * action here calls the shared handlers with the state objects, so the bar keeps no state of its
 * own.
 */
@Composable
private fun WorkbenchBottomBar(
    teachingActive: Boolean,
    activeWiringStep: TeachingWiringStep?,
    teachingTestStep: TeachingTestStep?,
    teachingDialogState: MutableState<TeachingDialog?>,
    teachingIndexState: MutableIntState,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingScript: TeachingScript?,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingActionsState: MutableIntState,
    libraryVisibleState: MutableState<Boolean>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    wiresState: MutableState<List<WireConnection>>,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    pendingTerminalState: MutableState<TerminalRef?>,
    statusState: MutableState<String>,
    selectedWireIdState: MutableState<String?>,
    selectedDeviceIdState: MutableState<String?>,
    view: View,
    scenario: ScenarioDefinition,
    warningMessageState: MutableState<String?>,
    editModeState: MutableState<Boolean>,
    context: Context,
    subjectId: String
) {
    Surface(
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        color = Color(0xFFFFFFFF),
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, DividerColor)
    ) {
        Column {
            // The status line tells why a wire or a toggle was refused, and what the last action did.
            Text(statusState.value, color = TextSecondary, fontSize = 12.sp, maxLines = 2, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
            // While teaching runs, the editing toolbar is replaced, so edit mode, undo, redo and
            // delete cannot be reached.
            if (teachingActive) {
                val phase = teachingPhaseState.value
                val stepIndex = teachingIndexState.intValue
                // The total depends on the phase: the number of wiring steps in the wiring phase
                // and of test steps in the test phase.
                val totalSteps = teachingStepsTotal(teachingScript, teachingPhaseState)
                // In an active phase at most one of the two steps is non-null. The empty string
                // covers a phase with no step at the current index.
                val instruction = activeWiringStep?.instruction ?: teachingTestStep?.instruction ?: ""
                TeachingBar(
                    phase = phase,
                    stepIndex = stepIndex,
                    totalSteps = totalSteps,
                    instruction = instruction,
                    hint = teachingHintState.value,
                    stepSatisfied = teachingSatisfiedState.value,
                    onExit = { teachingDialogState.value = TeachingDialog.ExitConfirm },
                    onDetail = activeWiringStep?.let {
                        {
                            // The dialog title shows a 1-based step number.
                            teachingDialogState.value = TeachingDialog.Detail(teachingIndexState.intValue + 1, it)
                        }
                    },
                    onNext = {
                        advanceTeaching(
                            teachingScript, teachingPhaseState, teachingSelectedState, teachingHintState,
                            teachingSatisfiedState, teachingActionsState, teachingIndexState, teachingDialogState
                        )
                    }
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 6.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Adding a component is allowed only in edit mode, and this button only opens
                    // the component library.
                    CompactToolButton("+", "元件", enabled = editModeState.value, selected = false, iconRes = R.drawable.ic_add_component) { libraryVisibleState.value = true }
                    // Undo and redo are enabled by the stack contents alone, in or out of edit
                    // mode.
                    val undoAvailable = undoStackState.value.isNotEmpty()
                    CompactToolButton("↶", "后退", enabled = undoAvailable, selected = false, iconRes = R.drawable.ic_undo) {
                        undo(
                            undoStackState, redoStackState, states, wiresState, addedInstancesState,
                            removedInstanceIdsState, instancePositionsState, nextWireIdState, pendingTerminalState, statusState
                        )
                    }
                    val redoAvailable = redoStackState.value.isNotEmpty()
                    CompactToolButton("↷", "前进", enabled = redoAvailable, selected = false, iconRes = R.drawable.ic_redo) {
                        redo(
                            redoStackState, undoStackState, states, wiresState, addedInstancesState,
                            removedInstanceIdsState, instancePositionsState, nextWireIdState, pendingTerminalState, statusState
                        )
                    }
                    // Delete needs edit mode and a selected component or wire. Either
                    // selection alone is enough.
                    val deletable = editModeState.value && (selectedDeviceIdState.value != null || selectedWireIdState.value != null)
                    CompactToolButton("_", "删除", enabled = deletable, selected = false, iconRes = R.drawable.ic_delete_component) {
                        handleDeleteClick(
                            view, scenario, selectedWireIdState, selectedDeviceIdState, wiresState, undoStackState, states,
                            addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState, redoStackState,
                            statusState, warningMessageState, pendingTerminalState
                        )
                    }
                    // This toggle is always enabled. Its symbol, label, icon and selected state
                    // all follow editModeState, so in edit mode it offers locking and otherwise
                    // editing.
                    CompactToolButton(
                        symbol = if (editModeState.value) "▣" else "✎",
                        label = if (editModeState.value) "锁定" else "编辑",
                        enabled = true,
                        selected = editModeState.value,
                        iconRes = if (editModeState.value) R.drawable.ic_lock_done else R.drawable.ic_edit_mode
                    ) {
                        toggleEditModeAndSave(
                            context, subjectId, editModeState, libraryVisibleState, pendingTerminalState,
                            selectedDeviceIdState, selectedWireIdState, instancePositionsState
                        )
                    }
                }
            }
        }
    }
}

/**
 * Board area: the warning dialog, the teaching dialogs, the board canvas with its drawer, and the
 * teaching toast on top. It turns canvas callbacks into calls on the shared handlers and passes
 * them the state objects they change. Whether a terminal or device tap wires, operates or is
 * refused is decided inside those handlers from the teaching and edit flags.
 */
@Composable
private fun WorkbenchContent(
    teachingScript: TeachingScript?,
    teachingDialogState: MutableState<TeachingDialog?>,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    wiresState: MutableState<List<WireConnection>>,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    defaultPositions: Map<String, Vec2>,
    nextGeneratedInstanceState: MutableIntState,
    baseScenario: ScenarioDefinition,
    meterEnergyWh: SnapshotStateMap<String, Double>,
    context: Context,
    subjectId: String,
    editModeState: MutableState<Boolean>,
    libraryVisibleState: MutableState<Boolean>,
    pendingTerminalState: MutableState<TerminalRef?>,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingIndexState: MutableIntState,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingActionsState: MutableIntState,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingRunningState: MutableState<Boolean>,
    statusState: MutableState<String>,
    teachingActive: Boolean,
    activeWiringStep: TeachingWiringStep?,
    teachingTestStep: TeachingTestStep?,
    scenario: ScenarioDefinition,
    assetImageStore: AssetImageStore,
    simulation: SimulationResult,
    teachingFocus: TeachingFocus?,
    components: List<ComponentLibraryItem>,
    warningMessageState: MutableState<String?>,
    recentComponentIdsState: MutableState<List<String>>,
    view: View,
    componentsMap: Map<String, DeviceDefinition>,
    wireRouter: OrthogonalWireRouter,
    effectiveStates: Map<String, String>,
    coroutineScope: CoroutineScope,
    innerPadding: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(BoardBackground)
    ) {
        // The alert stays up while `warningMessageState` is non-null. Both the confirm and dismiss
        // actions clear it to null, which removes the dialog on the next recomposition.
        val warning = warningMessageState.value
        if (warning != null) {
            // Short circuits, tripped protection and blocked actions share one title; everything else is a wiring error
            val title = if (warning.contains("\u77ed\u8def") || warning.contains("\u4fdd\u62a4") || warning.contains("\u963b\u6b62")) {
                "\u64cd\u4f5c\u5df2\u963b\u6b62"
            } else {
                "\u63a5\u7ebf\u9519\u8bef"
            }
            AppAlertDialog(
                title,
                { warningMessageState.value = null },
                "\u77e5\u9053\u4e86",
                { warningMessageState.value = null },
                warning,
                null,
                accentColor = WarningColor
            )
        }

        // Each dialog kind maps to one of these callbacks. onDismiss only closes whichever dialog
        // is open.
        TeachingDialogHost(
            teachingDialogState.value,
            teachingScript?.completionMessage ?: "",
            { teachingDialogState.value = null },
            {
                confirmTeachingDialog(
                    baseScenario, context, subjectId, manuallyClosedContactorIdsState, defaultPositions, states, wiresState,
                    addedInstancesState, removedInstanceIdsState, instancePositionsState, nextGeneratedInstanceState, nextWireIdState,
                    undoStackState, redoStackState, meterEnergyWh, editModeState, libraryVisibleState, pendingTerminalState,
                    selectedDeviceIdState, selectedWireIdState, teachingPhaseState, teachingIndexState,
                    teachingSelectedState, teachingHintState, teachingToastState, teachingActionsState,
                    teachingSatisfiedState, teachingRunningState, teachingDialogState, statusState
                )
            },
            {
                // Starting the test phase gets only teaching-progress state and no board, wire or simulation state.
                startTeachingTest(
                    teachingDialogState, teachingPhaseState, teachingIndexState, teachingSelectedState,
                    teachingHintState, teachingActionsState, teachingSatisfiedState, statusState
                )
            },
            {
                // Exit and finish both call exitTeaching with the same states. Unlike confirm, neither
                // gets `teachingIndexState` or `teachingPhaseState`.
                exitTeaching(
                    teachingRunningState, teachingSelectedState, teachingHintState, teachingToastState,
                    teachingActionsState, teachingSatisfiedState, teachingDialogState, statusState
                )
            },
            {
                exitTeaching(
                    teachingRunningState, teachingSelectedState, teachingHintState, teachingToastState,
                    teachingActionsState, teachingSatisfiedState, teachingDialogState, statusState
                )
            },
            { json -> copyExportedWiring(context, teachingDialogState, statusState, json) }
        )

        // In teaching mode the pending terminal comes from the guided flow
        val activeTerminal = if (teachingActive) teachingSelectedState.value else pendingTerminalState.value
        // Terminals of the current wiring step, empty outside wiring steps. They drive the dashed
        // hint line and the halos.
        val highlightedTerminals = listOfNotNull(activeWiringStep?.from, activeWiringStep?.to)
        // Device ids highlighted by the current test step. The canvas draws rings around them.
        val testHighlight = teachingTestStep?.highlight ?: emptyList()

        K23BoardCanvas(
            scenario,
            assetImageStore,
            wiresState.value,
            simulation,
            activeTerminal,
            editModeState.value,
            teachingActive,
            highlightedTerminals,
            testHighlight,
            teachingFocus,
            selectedDeviceIdState.value,
            selectedWireIdState.value,
            meterEnergyWh,
            components,
            recentComponentIdsState.value,
            editModeState.value && libraryVisibleState.value,
            { visible -> setLibraryVisible(libraryVisibleState, visible) },
            { item: ComponentLibraryItem, dropPosition: Vec2 ->
                addDroppedLibraryItem(
                    context, view, scenario, warningMessageState, nextGeneratedInstanceState, states,
                    addedInstancesState, instancePositionsState, undoStackState, wiresState, removedInstanceIdsState,
                    nextWireIdState, redoStackState, statusState, recentComponentIdsState, item, dropPosition
                )
            },
            { id -> selectDevice(view, selectedDeviceIdState, selectedWireIdState, id) },
            { id -> selectWire(view, selectedWireIdState, selectedDeviceIdState, id) },
            { id, position -> setInstancePosition(instancePositionsState, id, position) },
            {
                // The history snapshot before a move gets the board, wire and layout states but no
                // teaching state, so an undo does not roll teaching progress back.
                beginInstanceMove(
                    view, undoStackState, states, wiresState, addedInstancesState,
                    removedInstanceIdsState, instancePositionsState, nextWireIdState, redoStackState
                )
            },
            { instanceId ->
                refreshWiresFor(
                    wiresState, baseScenario, componentsMap, addedInstancesState,
                    removedInstanceIdsState, instancePositionsState, instanceId
                )
            },
            { clearSelection(pendingTerminalState, editModeState, selectedDeviceIdState, selectedWireIdState) },
            { terminal: TerminalRef ->
                handleTerminalTap(
                    teachingActive, view, activeWiringStep, teachingToastState, teachingSelectedState, scenario,
                    wireRouter, effectiveStates, warningMessageState, statusState, wiresState, nextWireIdState,
                    manuallyClosedContactorIdsState, undoStackState, states, addedInstancesState, removedInstanceIdsState,
                    instancePositionsState, redoStackState, teachingScript, teachingPhaseState, teachingHintState,
                    teachingSatisfiedState, teachingActionsState, teachingIndexState, teachingDialogState, editModeState,
                    pendingTerminalState, terminal
                )
            },
            { device: DeviceInstance ->
                handleDeviceTap(
                    teachingActive, scenario, states, view, simulation, coroutineScope,
                    effectiveStates, editModeState, teachingTestStep, teachingToastState, teachingActionsState,
                    warningMessageState, statusState, undoStackState, wiresState, addedInstancesState,
                    removedInstanceIdsState, instancePositionsState, nextWireIdState, redoStackState, manuallyClosedContactorIdsState,
                    baseScenario, componentsMap, device
                )
            },
            { device: DeviceInstance ->
                handleDeviceLongPress(
                    teachingActive, scenario, view, states, editModeState, warningMessageState,
                    statusState, baseScenario, componentsMap, addedInstancesState,
                    removedInstanceIdsState, instancePositionsState, wiresState, manuallyClosedContactorIdsState, device
                )
            },
            { device: DeviceInstance ->
                onContactorRelease(
                    scenario, states, editModeState, manuallyClosedContactorIdsState, baseScenario, componentsMap,
                    addedInstancesState, removedInstanceIdsState, instancePositionsState, wiresState, undoStackState,
                    nextWireIdState, redoStackState, statusState, device
                )
            },
            { device: DeviceInstance, pressed: Boolean ->
                handleMomentaryPressChange(
                    teachingActive, scenario, view, states, editModeState, teachingTestStep,
                    teachingPhaseState, teachingActionsState, baseScenario, componentsMap,
                    addedInstancesState, removedInstanceIdsState, instancePositionsState, wiresState, undoStackState,
                    nextWireIdState, redoStackState, device, pressed
                )
            }
        )

        // The toast stays visible until something else sets `teachingToastState` back to null. Nothing in
        // this function clears it.
        val toast = teachingToastState.value
        if (toast != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp)
            ) {
                TeachingToast(toast.second)
            }
        }
    }
}

/**
 * Toolbar button with an icon or a symbol above a caption. A disabled button is greyed and ignores
 * taps. A selected one gets a filled accent pill, a white icon and a darker caption.
 */
@Composable
private fun CompactToolButton(
    symbol: String,
    label: String,
    enabled: Boolean,
    selected: Boolean,
    iconRes: Int? = null,
    onClick: () -> Unit,
) {
    // With indication set to null there is no ripple; the only feedback is the state colours.
    val interaction = remember { MutableInteractionSource() }
    val fg = when {
        !enabled -> Color(0xFFC6CAD0)
        selected -> Color.White
        else -> TextSecondary
    }
    val captionColor = when {
        !enabled -> Color(0xFFC6CAD0)
        selected -> TextPrimary
        else -> TextSecondary
    }
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(31.dp)
                .background(
                    if (selected) AccentPrimary else Color.Transparent,

                    RoundedCornerShape(999.dp),
                ),
        ) {
            // The icon is used whenever a drawable is given. The text symbol is drawn only without
            // one.
            if (iconRes != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = label,
                    tint = fg,
                    modifier = Modifier.size(19.dp),
                )
            } else {
                Text(
                    text = symbol,
                    color = fg,
                    fontSize = 19.sp,
                )
            }
        }
        Text(
            text = label,
            color = captionColor,
            fontSize = 10.sp,
            lineHeight = 11.sp,
            modifier = Modifier.offset(y = (-1).dp),
        )
    }
}

/**
 * Hosts the board Canvas and the component drawer inside a box that reports its root position. It
 * owns the camera, three shared animation clocks and updated-state holders for every callback and
 * for the scenario. The pointer handlers therefore call the newest lambdas and read the newest
 * scenario without being rebuilt on every recomposition.
 */
@Composable
private fun K23BoardCanvas(
    scenario: ScenarioDefinition,
    imageStore: AssetImageStore,
    wires: List<WireConnection>,
    simulation: SimulationResult,
    pendingTerminal: TerminalRef?,
    editMode: Boolean,
    teachingActive: Boolean,
    highlightedTerminals: List<TerminalRef>,
    highlightedInstanceIds: List<String>,
    teachingFocus: TeachingFocus?,
    selectedDeviceId: String?,
    selectedWireId: String?,
    meterEnergyWh: Map<String, Double>,
    libraryItems: List<ComponentLibraryItem>,
    recentComponentIds: List<String>,
    libraryVisible: Boolean,
    onLibraryVisibleChange: (Boolean) -> Unit,
    onLibraryItemDropped: (ComponentLibraryItem, Vec2) -> Unit,
    onInstanceSelected: (String) -> Unit,
    onWireSelected: (String) -> Unit,
    onInstanceMoved: (String, Vec2) -> Unit,
    onInstanceMoveStarted: () -> Unit,
    onInstanceTransformEnded: (String) -> Unit,
    onBackgroundClick: () -> Unit,
    onTerminalClick: (TerminalRef) -> Unit,
    onDeviceClick: (DeviceInstance) -> Unit,
    onDeviceLongPress: (DeviceInstance) -> Unit,
    onDeviceForceRelease: (DeviceInstance) -> Unit,
    onDevicePressChange: (DeviceInstance, Boolean) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val transition = rememberInfiniteTransition()
    val easing = LinearEasing
    // One full fan turn every 700 ms, restarting from 0. Drawing negates the angle for reverse
    // rotation.
    val motorAngle = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(700, easing = easing), RepeatMode.Restart),
        label = "motorAngle",
    )
    // Rises from 0 to 1 over 1.1 s and falls back over the next 1.1 s, giving a breathing
    // highlight.
    val teachingPulse = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = easing), RepeatMode.Reverse),
        label = "teachingPulse",
    )
    // Sawtooth from 0 to 1 every 1.4 s. It drives the dash flow and the expanding halo ring.
    val teachingRayPhase = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = easing), RepeatMode.Restart),
        label = "teachingRayPhase",
    )
    // Gesture handlers read the latest values through these states.
    val currentScenario = rememberUpdatedState(scenario)
    val currentOnInstanceSelected = rememberUpdatedState(onInstanceSelected)
    val currentOnWireSelected = rememberUpdatedState(onWireSelected)
    val currentOnInstanceMoved = rememberUpdatedState(onInstanceMoved)
    val currentOnInstanceMoveStarted = rememberUpdatedState(onInstanceMoveStarted)
    val currentOnInstanceTransformEnded = rememberUpdatedState(onInstanceTransformEnded)
    val currentOnBackgroundClick = rememberUpdatedState(onBackgroundClick)
    val currentOnTerminalClick = rememberUpdatedState(onTerminalClick)
    val currentOnDeviceClick = rememberUpdatedState(onDeviceClick)
    val currentOnDeviceLongPress = rememberUpdatedState(onDeviceLongPress)
    val currentOnDeviceForceRelease = rememberUpdatedState(onDeviceForceRelease)
    val currentOnDevicePressChange = rememberUpdatedState(onDevicePressChange)
    val currentSelectedDeviceId = rememberUpdatedState(selectedDeviceId)
    val currentWires = rememberUpdatedState(wires)
    val currentTeachingActive = rememberUpdatedState(teachingActive)
    // The board's position in the root, updated on every layout. Only the drop conversion uses it.
    val canvasOrigin = remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                canvasOrigin.value = coordinates.positionInRoot()
            },
    ) {
        // The camera belongs to the scenario: it fits the initial view once the box is measured.
        val cameraScale = remember(scenario.id) { mutableFloatStateOf(1f) }
        val cameraOffset = remember(scenario.id) { mutableStateOf(Offset.Zero) }
        // Pixel size of the viewport. The camera fit runs again when it changes.
        val viewportWidth = constraints.maxWidth.toFloat()
        val viewportHeight = constraints.maxHeight.toFloat()
        // Runs again when the scenario id or the viewport size changes.
        LaunchedEffect(scenario.id, viewportWidth, viewportHeight) {
            fitCameraToInitialView(viewportWidth, viewportHeight, scenario, cameraScale, cameraOffset)
        }
        // Runs for every new focus value, so each teaching step can move the camera. A null focus
        // is passed on as well.
        LaunchedEffect(teachingFocus) {
            centerCameraOnTeachingFocus(teachingFocus, viewportWidth, viewportHeight, cameraScale, cameraOffset)
        }
        // Inverse of the draw transform for points local to the canvas. With pan (40, 0) and zoom
        // 0.5, a touch at (140, 60) maps to board point (200, 120).
        val toBoardPoint: (Offset) -> Vec2 = { point ->
            Vec2(
                (point.x - cameraOffset.value.x) / cameraScale.floatValue,
                (point.y - cameraOffset.value.y) / cameraScale.floatValue
            )
        }
        // Three pointer-input handlers share the camera state and the callback holders. Each is
        // keyed on editMode, so toggling edit mode restarts them with the new flag.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag(BOARD_TAG)
                .pointerInput(editMode, K23BoardPanZoomHandler(editMode, cameraScale, cameraOffset))
                .pointerInput(
                    editMode,
                    K23BoardTapHandler(
                        editMode, toBoardPoint, currentScenario, currentOnDeviceLongPress, cameraScale,
                        currentOnDevicePressChange, currentOnDeviceForceRelease, currentTeachingActive,
                        currentOnTerminalClick, currentOnDeviceClick, currentOnBackgroundClick
                    )
                )
                .pointerInput(
                    editMode,
                    BoardCanvasPointerInput(
                        editMode, toBoardPoint, currentScenario, cameraScale, cameraOffset, currentOnInstanceMoved,
                        currentSelectedDeviceId, currentOnInstanceSelected, currentOnInstanceMoveStarted, currentWires,
                        currentOnTerminalClick, currentOnWireSelected, currentOnBackgroundClick,
                        currentOnInstanceTransformEnded
                    )
                )
        ) {
            // Camera states and animation values are read inside the draw call, so panning and
            // animation frames redraw the canvas without recomposing the board.
            drawK23Board(
                cameraOffset, cameraScale, size.width, size.height, scenario, wires, highlightedTerminals,
                highlightedInstanceIds, simulation, measurer, meterEnergyWh, editMode, selectedDeviceId, imageStore,
                motorAngle, pendingTerminal, selectedWireId, teachingPulse, teachingRayPhase
            )
        }
        // The drawer is available only in edit mode. Drops go through dropLibraryItem before they
        // reach the add handler.
        ComponentDrawer(
            items = libraryItems,
            recentComponentIds = recentComponentIds,
            expanded = libraryVisible,
            available = editMode,
            loadPreview = { loadPreviewImage(imageStore, it) },
            onExpandedChange = onLibraryVisibleChange,
            onDrop = { item, position ->
                dropLibraryItem(onLibraryItemDropped, canvasOrigin, cameraOffset, cameraScale, item, position)
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

// Draws the board in world coordinates: grid, device images and fan animations, meter readouts,
// terminals, wires and the teaching hints on top.
private fun DrawScope.drawK23Board(
    panState: MutableState<Offset>,
    zoomState: MutableFloatState,
    canvasWidth: Float,
    canvasHeight: Float,
    scenario: ScenarioDefinition,
    wires: List<WireConnection>,
    hintTerminals: List<TerminalRef>,
    hintInstanceIds: List<String>,
    simulation: SimulationResult,
    textMeasurer: TextMeasurer,
    energyByInstance: Map<String, Double>,
    editMode: Boolean,
    selectedDeviceId: String?,
    store: AssetImageStore,
    fanAngleState: State<Float>,
    pendingTerminal: TerminalRef?,
    selectedWireId: String?,
    hintPulseState: State<Float>,
    hintPhaseState: State<Float>,
) {
    val pan by panState
    val zoom by zoomState
    val fanAngle by fanAngleState
    val hintPulse by hintPulseState
    val hintPhase by hintPhaseState
    // Maps board coordinates to the screen as screen = board × zoom + pan. Everything drawn inside
    // uses board units.
    withTransform({
        translate(pan.x, pan.y)
        scale(zoom, zoom, Offset.Zero)
    }) {
        // Visible board area in world coordinates
        val viewLeft = -pan.x / zoom
        val viewTop = -pan.y / zoom
        // With pan (-200, 0), zoom 0.5 and a canvas 1000 px wide, the visible board runs from x =
        // 400 to x = 2400.
        val viewRight = (canvasWidth - pan.x) / zoom
        val viewBottom = (canvasHeight - pan.y) / zoom
        // Grid spacing grows as the view zooms out so the lines stay apart: 40 at zoom 1 and
        // above, 80 from 0.45 up to 1, and 160 below 0.45.
        val gridStep = if (zoom < 0.45f) {
            160f
        } else if (zoom < 1f) {
            80f
        } else {
            40f
        }
        // Starting at the multiple of the step at or left of the edge keeps the lines fixed to the
        // board while panning. With viewLeft 130 and step 80, the first line is at 80.
        var x = floor(viewLeft / gridStep) * gridStep
        while (x <= viewRight) {
            drawLine(GridColor, Offset(x, viewTop), Offset(x, viewBottom), strokeWidth = 1f)
            x += gridStep
        }
        var y = floor(viewTop / gridStep) * gridStep
        while (y <= viewBottom) {
            drawLine(GridColor, Offset(viewLeft, y), Offset(viewRight, y), strokeWidth = 1f)
            y += gridStep
        }

        // Sorting by id gives a stable paint order, so overlapping devices stack the same way
        // every frame whatever the list order.
        for (instance in scenario.instances.sortedBy { it.id }) {
            val def = scenario.definitionOrNull(instance) ?: continue
            // Images follow the simulator's states, falling back to the instance's initial state,
            // not to the live states map.
            val visualState = simulation.instanceStates[instance.id] ?: instance.initialState
            // An unknown state falls back to the default state's image. A device with neither
            // image is not painted but still gets its overlays and terminals.
            val asset = def.states[visualState] ?: def.states[def.defaultState]
            val image = asset?.let { store.get(def.assetRoot, it) }
            // Instances are placed by their top-left corner and sized from the definition's base
            // size times the instance scale.
            val dstOffset = IntOffset(instance.position.x.roundToInt(), instance.position.y.roundToInt())
            val dstSize = IntSize(
                (def.baseWidth * instance.scale).roundToInt(),
                (def.baseHeight * instance.scale).roundToInt(),
            )
            val fan = def.fanAnimation
            val motorRunning = simulation.motorRunningByInstance[instance.id] ?: false
            val motorDirection = simulation.motorDirectionByInstance[instance.id] ?: 0
            if (fan != null) {
                // Rotation pivots on the top-left position, the same point the images are placed
                // at.
                rotate(instance.rotationDeg, Offset(instance.position.x, instance.position.y)) {
                    if (motorRunning) {
                        // A running fan is drawn in layers: the base, then the blades turned
                        // around the pivot, then the hub on top.
                        val baseImage = store.get(def.assetRoot, fan.baseImage)
                        val fanImage = store.get(def.assetRoot, fan.fanImage)
                        val hubImage = store.get(def.assetRoot, fan.hubImage)
                        drawImage(
                            baseImage, IntOffset.Zero, IntSize(baseImage.width, baseImage.height),
                            dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                        )
                        // The pivot is given in definition coordinates and mapped to the board in
                        // the same way as terminals.
                        val pivot = instance.toWorld(fan.pivot)
                        // A negative direction turns the blades the other way. Zero or positive
                        // uses the forward angle.
                        val angle = if (motorDirection < 0) -fanAngle else fanAngle
                        rotate(angle, Offset(pivot.x, pivot.y)) {
                            drawImage(
                                fanImage, IntOffset.Zero, IntSize(fanImage.width, fanImage.height),
                                dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                            )
                        }
                        drawImage(
                            hubImage, IntOffset.Zero, IntSize(hubImage.width, hubImage.height),
                            dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                        )
                    } else {
                        // A stopped fan shows one still image instead of the three layers.
                        val stoppedImage = store.get(def.assetRoot, fan.stoppedImage)
                        drawImage(
                            stoppedImage, IntOffset.Zero, IntSize(stoppedImage.width, stoppedImage.height),
                            dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                        )
                    }
                }
            } else if (image != null) {
                rotate(instance.rotationDeg, Offset(instance.position.x, instance.position.y)) {
                    drawImage(
                        image, IntOffset.Zero, IntSize(image.width, image.height),
                        dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                    )
                }
            }

            // A direction of zero means no badge, even on a motor.
            if (scenario.isMotor(instance) && motorDirection != 0) {
                drawMotorDirectionBadge(instance, def, motorDirection, textMeasurer)
            }

            // A contactor in its closed visual state gets a filled disc with a white ring and a
            // label, at a fixed point of its definition's artwork scaled with the instance.
            if (def.electrical.model == "contactor" &&
                visualState == def.stateFor("energized", "closed")
            ) {
                val center = instance.toWorld(Vec2(248f, 235f))
                val radius = instance.scale * 38f
                drawCircle(ErrorColor, radius, Offset(center.x, center.y))
                drawCircle(
                    Color.White, radius, Offset(center.x, center.y),
                    style = Stroke(width = max(2f, instance.scale * 3f)),
                )
                val layout = textMeasurer.measure(
                    "\u5438\u5408",
                    TextStyle(color = Color.White, fontSize = (14f / zoom).sp, fontWeight = FontWeight.Bold),
                )
                drawText(
                    layout,
                    topLeft = Offset(
                        center.x - layout.size.width / 2f,
                        center.y - layout.size.height / 2f,
                    ),
                )
            }

            val measurement = def.measurement
            val displayRect = measurement?.displayRect
            if (measurement != null && displayRect != null) {
                // Only current and voltage meters get this readout. Other quantities give null and
                // draw nothing here.
                val reading = when (measurement.quantity) {
                    "current" -> simulation.measuredCurrentByInstance[instance.id]
                    "voltage" -> simulation.measuredVoltageByInstance[instance.id]
                    else -> null
                }
                if (reading != null) {
                    // The two corners are mapped separately and ordered with min and max, because
                    // the instance transform can swap them.
                    val corner = instance.toWorld(Vec2(displayRect.left, displayRect.top))
                    val oppositeCorner = instance.toWorld(Vec2(displayRect.right, displayRect.bottom))
                    val rectLeft = min(corner.x, oppositeCorner.x)
                    val rectTop = min(corner.y, oppositeCorner.y)
                    val rectWidth = max(corner.x, oppositeCorner.x) - rectLeft
                    val rectHeight = max(corner.y, oppositeCorner.y) - rectTop
                    // Readings at or below 0.0001 are shown in grey as inactive.
                    val active = reading > 0.0001f
                    drawRect(Color(0xFF474F57), Offset(rectLeft, rectTop), Size(rectWidth, rectHeight))
                    val style = TextStyle(
                        color = if (active) Color(0xFFFF4938) else Color(0xFF9AA2AA),
                        fontSize = (7.5f / zoom).sp,
                        fontWeight = FontWeight.Bold,
                    )
                    val layout = textMeasurer.measure(
                        String.format(Locale.US, "%." + measurement.decimals + "f %s", reading, measurement.unit),
                        style,
                    )
                    drawText(
                        layout,
                        topLeft = Offset(
                            (rectWidth - layout.size.width) / 2f + rectLeft,
                            (rectHeight - layout.size.height) / 2f + rectTop,
                        ),
                    )
                }
            }

            // Energy meters draw their own panel from the meterEnergyWh totals rather than from
            // the simulation.
            if (measurement != null && measurement.quantity == "energy" && displayRect != null) {
                val corner = instance.toWorld(Vec2(displayRect.left, displayRect.top))
                val oppositeCorner = instance.toWorld(Vec2(displayRect.right, displayRect.bottom))
                val rectLeft = min(corner.x, oppositeCorner.x)
                val rectTop = min(corner.y, oppositeCorner.y)
                val rectWidth = max(corner.x, oppositeCorner.x) - rectLeft
                val rectHeight = max(corner.y, oppositeCorner.y) - rectTop
                drawRoundRect(
                    Color(0xFFF7F8FA).copy(alpha = 0.96f),
                    Offset(rectLeft, rectTop),
                    Size(rectWidth, rectHeight),
                    CornerRadius(instance.scale * 12f, instance.scale * 12f),
                )
                // A meter with no total yet shows 0.
                val energy = energyByInstance[instance.id] ?: 0.0
                // Below 1000 the value uses the meter's own decimals and unit. From 1000 on it is
                // divided by 1000 and shown with three decimals in kWh, so 1534.2 becomes 1.534
                // kWh.
                val energyText = if (energy < 1000.0) {
                    String.format(Locale.US, "%." + measurement.decimals + "f %s", energy, measurement.unit)
                } else {
                    String.format(Locale.US, "%.3f kWh", energy / 1000.0)
                }
                val layout = textMeasurer.measure(
                    energyText,
                    TextStyle(color = Color(0xFF1F2933), fontSize = (10f / zoom).sp, fontWeight = FontWeight.Bold),
                )
                drawText(
                    layout,
                    topLeft = Offset(
                        (rectWidth - layout.size.width) / 2f + rectLeft,
                        (rectHeight - layout.size.height) / 2f + rectTop,
                    ),
                )
                val auxDisplayRect = measurement.auxDisplayRect
                // A second line with the current is drawn only when the meter defines an aux
                // rectangle and its aux quantity is current.
                if (auxDisplayRect != null && measurement.auxQuantity == "current") {
                    val auxCorner = instance.toWorld(Vec2(auxDisplayRect.left, auxDisplayRect.top))
                    val auxOppositeCorner = instance.toWorld(Vec2(auxDisplayRect.right, auxDisplayRect.bottom))
                    val auxLeft = min(auxCorner.x, auxOppositeCorner.x)
                    val auxCenterY = (min(auxCorner.y, auxOppositeCorner.y) + max(auxCorner.y, auxOppositeCorner.y)) / 2f
                    val current = simulation.measuredCurrentByInstance[instance.id] ?: 0f
                    val currentText = "I=" + String.format(
                        Locale.US,
                        "%." + measurement.auxDecimals + "f %s",
                        current,
                        measurement.auxUnit,
                    )
                    val auxLayout = textMeasurer.measure(
                        currentText,
                        TextStyle(
                            color = if (current > 0f) Color(0xFF1565C0) else Color(0xFF757575),
                            fontSize = (10f / zoom).sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    drawText(
                        auxLayout,
                        topLeft = Offset(
                            (max(auxCorner.x, auxOppositeCorner.x) - auxLeft - auxLayout.size.width) / 2f + auxLeft,
                            auxCenterY - auxLayout.size.height / 2f,
                        ),
                    )
                }
            }

            // The selection outline appears only in edit mode, around the visual bounds or,
            // without them, the full base size.
            if (editMode && selectedDeviceId == instance.id) {
                val bounds = def.visualBounds ?: RectD(0f, 0f, def.baseWidth, def.baseHeight)
                val corner = instance.toWorld(Vec2(bounds.left, bounds.top))
                val oppositeCorner = instance.toWorld(Vec2(bounds.right, bounds.bottom))
                drawRect(
                    SelectedColor,
                    Offset(min(corner.x, oppositeCorner.x), min(corner.y, oppositeCorner.y)),
                    Size(abs(oppositeCorner.x - corner.x), abs(oppositeCorner.y - corner.y)),
                    style = Stroke(width = 4f),
                )
            }
        }

        // Terminals are drawn in a second pass, so no device image from any instance covers them.
        for (instance in scenario.instances.sortedBy { it.id }) {
            val def = scenario.definitionOrNull(instance) ?: continue
            val visualState = simulation.instanceStates[instance.id] ?: instance.initialState
            for (terminal in def.terminals) {
                val position = instance.toWorld(terminal.position)
                // A terminal counts as pending only when both its instance id and its terminal id
                // match the pick.
                val isPending = pendingTerminal == TerminalRef(instance.id, terminal.id)
                // The radius never drops below 12 board units, whatever the instance scale.
                val radius = max(terminal.visualRadius * instance.scale, 12f)
                // A pressed momentary contact lights up the terminals of its closed poles
                if (def.interactionType == "momentary" &&
                    def.electrical.poles.any { pole ->
                        (pole.from == terminal.id || pole.to == terminal.id) &&
                            pole.closedStates.contains(visualState)
                    }
                ) {
                    // The glow marks terminals of a momentary device's poles that are closed in
                    // its current visual state.
                    drawCircle(WireLiveColor.copy(alpha = 0.3f), 1.52f * radius, Offset(position.x, position.y))
                }
                // Maps terminal roles to colour kinds. Roles not listed here draw as plain rings.
                val sourceKind = when (terminal.role) {
                    "line_load" -> "live"
                    "phase_l1" -> "l1"
                    "phase_l2" -> "l2"
                    "phase_l3" -> "l3"
                    "load_n" -> "n"
                    "neutral_load" -> "n"
                    "line" -> "live"
                    "load_l1" -> "l1"
                    "load_l2" -> "l2"
                    "load_l3" -> "l3"
                    "protective_earth" -> "pe"
                    "neutral" -> "n"
                    else -> null
                }
                // A terminal with its own image is drawn as that image, sized to the radius, and
                // never as a coloured disc.
                val terminalImage = terminal.image?.let { store.get(def.assetRoot, it) }
                if (terminalImage != null) {
                    if (isPending) {
                        drawCircle(SelectedColor.copy(alpha = 0.35f), 1.35f * radius, Offset(position.x, position.y))
                    }
                    val iconSize = radius * 2f
                    drawImage(
                        terminalImage,
                        IntOffset.Zero,
                        IntSize(terminalImage.width, terminalImage.height),
                        IntOffset((position.x - radius).roundToInt(), (position.y - radius).roundToInt()),
                        IntSize(iconSize.roundToInt(), iconSize.roundToInt()),
                        filterQuality = FilterQuality.Medium,
                    )
                } else if (sourceKind == null) {
                    // Plain terminals are hollow rings: thick and green while pending, faint white
                    // otherwise.
                    val ringColor = if (isPending) SelectedColor else Color.White.copy(alpha = 0.55f)
                    drawCircle(
                        ringColor, radius, Offset(position.x, position.y),
                        style = Stroke(width = if (isPending) 4f else 1.5f),
                    )
                    if (isPending) {
                        drawCircle(SelectedColor.copy(alpha = 0.22f), radius * 1.55f, Offset(position.x, position.y))
                    }
                    // Plain terminals skip the source label below.
                    continue
                } else {
                    if (isPending) {
                        drawCircle(SelectedColor.copy(alpha = 0.28f), 1.55f * radius, Offset(position.x, position.y))
                    }
                    when (sourceKind) {
                        "n" -> {
                            drawCircle(SourceNeutralColor, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "pe" -> {
                            drawCircle(SourcePeYellow, radius, Offset(position.x, position.y))
                            drawCircle(SourcePeGreen, radius * 0.72f, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.38f, Offset(position.x, position.y))
                        }
                        "live" -> {
                            drawCircle(SourceLiveColor, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "l1" -> {
                            drawCircle(SourceL1Color, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "l2" -> {
                            drawCircle(SourceL2Color, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "l3" -> {
                            drawCircle(SourceL3Color, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        else -> {
                            drawCircle(SourceLiveColor, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                    }
                }
                // Only devices in the source category get text labels above their terminals,
                // coloured by role.
                if (def.category == "source") {
                    val labelColor = when (terminal.role) {
                        "line_load" -> SourceL3Color
                        "phase_l1" -> Color(0xFFB58A00)
                        "phase_l2" -> SourceL2Color
                        "phase_l3" -> SourceL3Color
                        "load_n" -> SourceNeutralColor
                        "neutral_load" -> SourceNeutralColor
                        "line" -> SourceL3Color
                        "protective_earth" -> SourcePeGreen
                        "neutral" -> SourceNeutralColor
                        else -> SourceLiveColor
                    }
                    val style = TextStyle(color = labelColor, fontSize = (15f / zoom).sp, fontWeight = FontWeight.Bold)
                    val layout = textMeasurer.measure(terminal.label, style)
                    drawText(
                        layout,
                        topLeft = Offset(
                            position.x - layout.size.width / 2f,
                            position.y - radius - layout.size.height - 7f / zoom,
                        ),
                    )
                }
            }
        }

        // Wire sizes are screen constants divided by zoom, so wires keep the same on-screen
        // thickness at every zoom level.
        val shadowWidth = WireScreenMetrics.shadowStroke / zoom
        val wireWidth = WireScreenMetrics.stroke / zoom
        val jointShadowRadius = WireScreenMetrics.endpointShadowRadius / zoom
        val jointRadius = WireScreenMetrics.endpointRadius / zoom
        for (wire in wires) {
            // A wire whose terminals cannot be found in the current scenario is skipped.
            val start = scenario.terminalPositionOrNull(wire.from) ?: continue
            val end = scenario.terminalPositionOrNull(wire.to) ?: continue
            val route = wire.path.toMutableList()
            // The saved route's first and last points are replaced by the terminals' current
            // positions, so a wire still meets its terminals after a device moved without a
            // re-route. A path with fewer than two points becomes a straight segment.
            if (route.size >= 2) {
                route[0] = start
                route[route.lastIndex] = end
            } else {
                route.clear()
                route.add(start)
                route.add(end)
            }
            val path = Path()
            path.moveTo(route.first().x, route.first().y)
            for (point in route.drop(1)) {
                path.lineTo(point.x, point.y)
            }
            // The selection glow is drawn first, so the wire paints over its middle.
            if (editMode && selectedWireId == wire.id) {
                drawPath(
                    path,
                    SelectedColor.copy(alpha = 0.5f),
                    style = Stroke(width = 10f / zoom + wireWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            val current = simulation.currentByWireA[wire.id] ?: 0f
            val energized = simulation.energizedWireIds.contains(wire.id)
            // Current wins over potential: a wire with current is drawn in the live colour even
            // though it is also energized.
            val color = if (current > 0f) {
                WireLiveColor
            } else if (energized) {
                WirePotentialColor
            } else {
                WireOffColor
            }
            drawPath(
                path,
                WireShadowColor,
                style = Stroke(width = shadowWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            drawPath(
                path,
                color,
                style = Stroke(width = wireWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Both ends get a round joint in the wire's colour, drawn over the wire.
            for (point in listOf(start, end)) {
                drawCircle(WireShadowColor, jointShadowRadius, Offset(point.x, point.y))
                drawCircle(color, jointRadius, Offset(point.x, point.y))
            }
        }

        // Teaching hints are drawn last, above devices, terminals and wires.
        if (hintTerminals.size >= 2) {
            val hintStart = scenario.terminalPositionOrNull(hintTerminals[0])
            val hintEnd = scenario.terminalPositionOrNull(hintTerminals[1])
            if (hintStart != null && hintEnd != null) {
                drawTeachingWireHint(hintStart, hintEnd, zoom, hintPulse, hintPhase)
            }
        }
        // Each hinted terminal gets a halo, even when only one of the pair can be found.
        for (ref in hintTerminals) {
            val position = scenario.terminalPositionOrNull(ref) ?: continue
            drawTeachingTerminalHalo(position, zoom, hintPulse, hintPhase)
        }
        // Rings for the test step's highlighted devices. Ids that no longer exist are skipped.
        for (instanceId in hintInstanceIds) {
            val instance = scenario.instances.firstOrNull { it.id == instanceId } ?: continue
            val def = scenario.definitionOrNull(instance) ?: continue
            val bounds = def.visualBounds ?: RectD(0f, 0f, def.baseWidth, def.baseHeight)
            drawTeachingInstanceRing(instance.transformedRect(bounds), zoom, hintPulse)
        }
    }
}

// Teaching-mode and workbench handlers: scenario reset, terminal wiring clicks,
// device state switching, and contactor and thermal relay interlocks.

private fun confirmTeachingDialog(
    baseScenario: ScenarioDefinition,
    context: Context,
    subjectId: String,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    defaultPositions: Map<String, Vec2>,
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextGeneratedInstanceState: MutableIntState,
    nextWireIdState: MutableIntState,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    meterEnergyWh: SnapshotStateMap<String, Double>,
    editModeState: MutableState<Boolean>,
    libraryVisibleState: MutableState<Boolean>,
    pendingTerminalState: MutableState<TerminalRef?>,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingIndexState: MutableIntState,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingActionsState: MutableIntState,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingRunningState: MutableState<Boolean>,
    teachingDialogState: MutableState<TeachingDialog?>,
    statusState: MutableState<String>
) {
    // Reset order: release the manually closed contactors, reset wiring and device states through
    // commit, restore energy per instance, clear the stored scene, layout and energy for subjectId,
    // then begin teaching.
    manuallyClosedContactorIdsState.value = emptySet()
    // The reset runs inside commit, so the scene from before teaching becomes one undo entry and
    // the redo stack is cleared.
    commit(
        undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState,
        nextWireIdState, redoStackState,
        {
            resetScene(
                defaultPositions, states, baseScenario, wiresState, addedInstancesState, removedInstanceIdsState,
                instancePositionsState, nextGeneratedInstanceState, nextWireIdState
            )
        }
    )
    // Meter totals are not part of snapshots, so undoing the reset does not bring the old energy
    // back.
    for (instance in baseScenario.instances) {
        // Energy is restored only for instances in baseScenario. Other keys in meterEnergyWh are left
        // as they are.
        meterEnergyWh.put(instance.id, instance.initialEnergyWh)
    }
    // Commit changed the undo stack, which is an autosave key, so after its delay the autosave
    // effect writes the reset scene and history again on top of this cleared storage.
    SceneStatePreferences.clear(context, subjectId)
    LayoutPreferences.clear(context, subjectId)
    EnergyPreferences.clearSubject(context, subjectId)
    beginTeaching(
        editModeState, libraryVisibleState, pendingTerminalState, selectedDeviceIdState, selectedWireIdState,
        teachingPhaseState, teachingIndexState, teachingSelectedState, teachingHintState, teachingToastState,
        teachingActionsState, teachingSatisfiedState, teachingRunningState, teachingDialogState, statusState
    )
}

/**
 * Clears wires, added instances and removed instance ids, puts positions back to defaultPositions, and
 * sets both id counters to 1.
 */
private fun resetScene(
    defaultPositions: Map<String, Vec2>,
    states: SnapshotStateMap<String, String>,
    baseScenario: ScenarioDefinition,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextGeneratedInstanceState: MutableIntState,
    nextWireIdState: MutableIntState
) {
    wiresState.value = emptyList()
    addedInstancesState.value = emptyList()
    removedInstanceIdsState.value = emptySet()
    // Positions go back to the scenario defaults, not to a layout saved in LayoutPreferences.
    instancePositionsState.value = defaultPositions
    nextGeneratedInstanceState.intValue = 1
    nextWireIdState.intValue = 1
    // Clearing before refilling drops ids that are not in baseScenario.instances. Only the
    // scenario's own instances keep a state.
    states.clear()
    for (instance in baseScenario.instances) {
        states.put(instance.id, instance.initialState)
    }
}

/**
 * Switches to the Test phase. The step index and the action count go to 0 and the satisfied flag is
 * cleared.
 */
private fun startTeachingTest(
    teachingDialogState: MutableState<TeachingDialog?>,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingIndexState: MutableIntState,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingActionsState: MutableIntState,
    teachingSatisfiedState: MutableState<Boolean>,
    statusState: MutableState<String>
) {
    // After the phase and index change, the step-change effect in K23Workbench also releases
    // momentary devices for the first test step.
    teachingDialogState.value = null
    teachingPhaseState.value = TeachingPhase.Test
    teachingIndexState.intValue = 0
    teachingSelectedState.value = null
    teachingHintState.value = null
    teachingActionsState.intValue = 0
    teachingSatisfiedState.value = false
    statusState.value = "\u6559\u5b66\u6d4b\u8bd5\uff1a\u6309\u8003\u8bd5\u6d41\u7a0b\u9010\u9879\u64cd\u4f5c"
}

private fun copyExportedWiring(
    context: Context,
    teachingDialogState: MutableState<TeachingDialog?>,
    statusState: MutableState<String>,
    json: String
) {
    copyToClipboard(context, json)
    // The dialog is cleared after the copy, and the status message is then set.
    teachingDialogState.value = null
    statusState.value = "\u5df2\u590d\u5236\u5f53\u524d\u63a5\u7ebf\u53c2\u6570\u5230\u526a\u8d34\u677f"
}

private fun setLibraryVisible(libraryVisibleState: MutableState<Boolean>, visible: Boolean) {
    libraryVisibleState.value = visible
}

/**
 * Adds the dropped item, stores the recent list returned by RecentComponentPreferences.push for
 * its definition id, and plays the confirm haptic.
 */
private fun addDroppedLibraryItem(
    context: Context,
    view: View,
    scenario: ScenarioDefinition,
    warningMessageState: MutableState<String?>,
    nextGeneratedInstanceState: MutableIntState,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    wiresState: MutableState<List<WireConnection>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    statusState: MutableState<String>,
    recentComponentIdsState: MutableState<List<String>>,
    item: ComponentLibraryItem,
    position: Vec2
) {
    addLibraryComponent(
        scenario, warningMessageState, nextGeneratedInstanceState, states, addedInstancesState,
        instancePositionsState, undoStackState, wiresState, removedInstanceIdsState, nextWireIdState,
        redoStackState, statusState, item, position
    )
    recentComponentIdsState.value = RecentComponentPreferences.push(context, item.definition.id)
    view.hapticConfirm()
}

/**
 * Selecting a device clears the wire selection, so at most one of the two is set. Passing null
 * clears only the device, leaves a selected wire alone and plays no haptic.
 */
private fun selectDevice(
    view: View,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>,
    deviceId: String?
) {
    selectedDeviceIdState.value = deviceId
    if (deviceId != null) {
        selectedWireIdState.value = null
        view.hapticTick()
    }
}

/**
 * Mirror of selectDevice for wires: a non-null id clears the device selection and ticks, and null
 * clears only the wire.
 */
private fun selectWire(
    view: View,
    selectedWireIdState: MutableState<String?>,
    selectedDeviceIdState: MutableState<String?>,
    wireId: String?
) {
    selectedWireIdState.value = wireId
    if (wireId != null) {
        selectedDeviceIdState.value = null
        view.hapticTick()
    }
}

/**
 * Map plus Pair builds a new map in which the entry for instanceId is replaced, so the state receives
 * a fresh value.
 */
private fun setInstancePosition(
    instancePositionsState: MutableState<Map<String, Vec2>>,
    instanceId: String,
    position: Vec2
) {
    instancePositionsState.value = instancePositionsState.value + Pair(instanceId, position)
}

/**
 * Records one history entry when a drag starts. The moves that follow go through
 * setInstancePosition without history, so one undo returns the device to where the drag began.
 */
private fun beginInstanceMove(
    view: View,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>
) {
    pushHistory(
        undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState,
        nextWireIdState, redoStackState
    )
    view.hapticTick()
}

/**
 * This always drops the pending terminal. Both selections are cleared only while editModeState is
 * true.
 */
private fun clearSelection(
    pendingTerminalState: MutableState<TerminalRef?>,
    editModeState: MutableState<Boolean>,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>
) {
    pendingTerminalState.value = null
    if (editModeState.value) {
        selectedDeviceIdState.value = null
        selectedWireIdState.value = null
    }
}

/**
 * Teaching mode sends every terminal click to the teaching handler and does not check
 * editModeState.
 */
private fun handleTerminalTap(
    teachingActive: Boolean,
    view: View,
    activeWiringStep: TeachingWiringStep?,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingSelectedState: MutableState<TerminalRef?>,
    scenario: ScenarioDefinition,
    wireRouter: OrthogonalWireRouter,
    effectiveStates: Map<String, String>,
    warningMessageState: MutableState<String?>,
    statusState: MutableState<String>,
    wiresState: MutableState<List<WireConnection>>,
    nextWireIdState: MutableIntState,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    teachingScript: TeachingScript?,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingHintState: MutableState<String?>,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingActionsState: MutableIntState,
    teachingIndexState: MutableIntState,
    teachingDialogState: MutableState<TeachingDialog?>,
    editModeState: MutableState<Boolean>,
    pendingTerminalState: MutableState<TerminalRef?>,
    terminal: TerminalRef
) {
    // In teaching, terminal taps go to the guided handler whatever the edit mode. Outside teaching
    // they wire only in edit mode and are ignored otherwise.
    if (teachingActive) {
        onTeachingTerminalClick(
            activeWiringStep, view, teachingToastState, teachingSelectedState, scenario, wireRouter, effectiveStates,
            warningMessageState, statusState, wiresState, nextWireIdState, manuallyClosedContactorIdsState,
            undoStackState, states, addedInstancesState, removedInstanceIdsState, instancePositionsState,
            redoStackState, teachingScript, teachingPhaseState, teachingHintState, teachingSatisfiedState,
            teachingActionsState, teachingIndexState, teachingDialogState, terminal
        )
    } else if (editModeState.value) {
        // Two taps make a wire: the first picks a terminal, tapping the same terminal again
        // cancels, and any other terminal completes the pair.
        val pending = pendingTerminalState.value
        if (pending == null) {
            pendingTerminalState.value = terminal
            view.hapticTick()
            statusState.value = "\u5df2\u9009\u62e9 " + terminal.key + "\uff0c\u8bf7\u70b9\u51fb\u76ee\u6807\u7aef\u5b50"
        } else if (pending == terminal) {
            pendingTerminalState.value = null
            view.hapticTick()
            statusState.value = "\u5df2\u53d6\u6d88\u7aef\u5b50\u9009\u62e9"
        } else {
            if (addWire(
                    scenario, wireRouter, effectiveStates, warningMessageState, statusState, wiresState,
                    nextWireIdState, manuallyClosedContactorIdsState, undoStackState, states,
                    addedInstancesState, removedInstanceIdsState, instancePositionsState, redoStackState,
                    pending, terminal
                )
            ) {
                view.hapticConfirm()
            } else {
                view.hapticReject()
            }
            // The pick is dropped whether the wire was added or refused, so a refused attempt
            // starts over.
            pendingTerminalState.value = null
        }
    }
}

/**
 * Operates a device on a plain tap. Edit mode blocks taps, and in teaching only devices
 * highlighted by the current test step get through. Because the condition short-circuits,
 * teachingAcceptsDevice, which counts the action or shows the refusal toast, runs only when edit
 * mode is off. Controlled devices refuse, thermal relays reset, trip or report, momentary devices
 * press and then release themselves, and all others step to their next state after a short-circuit
 * trial. The momentary press and its timed release are not undo entries.
 */
private fun handleDeviceTap(
    teachingActive: Boolean,
    scenario: ScenarioDefinition,
    states: SnapshotStateMap<String, String>,
    view: View,
    simulation: SimulationResult,
    coroutineScope: CoroutineScope,
    effectiveStates: Map<String, String>,
    editModeState: MutableState<Boolean>,
    teachingTestStep: TeachingTestStep?,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingActionsState: MutableIntState,
    warningMessageState: MutableState<String?>,
    statusState: MutableState<String>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    instance: DeviceInstance
) {
    // A tap is ignored while editModeState is true, or in teaching mode when the current step does
    // not accept this device.
    if (editModeState.value ||
        (teachingActive && !teachingAcceptsDevice(teachingTestStep, view, teachingToastState, teachingActionsState, instance))
    ) {
        return
    }
    val definition = scenario.definitionFor(instance)
    // An instance with no entry in the states map falls back to its initial state.
    val current: String = states[instance.id] ?: instance.initialState
    // Controlled devices never change on a tap. The tap only raises a warning and a reject haptic.
    if (definition.interactionType == "controlled") {
        warningMessageState.value = "\u63a5\u89e6\u5668\u4e0d\u80fd\u624b\u52a8\u5438\u5408\u3002\u5fc5\u987b\u8ba9 A1-A2 \u7ebf\u5708\u5f97\u7535\uff1b\u957f\u6309 KM \u53ef\u8fdb\u5165\u5f3a\u5236\u6d4b\u8bd5\u5438\u5408\u3002"
        statusState.value = warningMessageState.value!!
        view.hapticReject()
        return
    }
    // A thermal relay never cycles through stateOrder. A tap resets it when tripped, trips it only
    // while simulation.motorRunning is true, and otherwise only shows a hint.
    if (definition.electrical.model == "thermal_overload_relay") {
        val normal = definition.stateFor("normal", "normal")
        val tripped = definition.stateFor("tripped", "tripped")
        // Three cases in order: a tripped relay resets, a relay with the motor running trips, and
        // anything else only gets a status message.
        when {
            current == tripped -> {
                commit(
                    undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState,
                    instancePositionsState, nextWireIdState, redoStackState,
                    { states[instance.id] = normal }
                )
                statusState.value = "\u70ed\u7ee7\u7535\u5668\u5df2\u590d\u4f4d\uff0c95-96 \u6062\u590d\u95ed\u5408"
                view.hapticConfirm()
            }
            simulation.motorRunning -> {
                // The manually closed contactors are released before the trip is committed.
                manuallyClosedContactorIdsState.value = emptySet()
                commit(
                    undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState,
                    instancePositionsState, nextWireIdState, redoStackState,
                    { states[instance.id] = tripped }
                )
                statusState.value = "\u70ed\u7ee7\u7535\u5668\u8fc7\u8f7d\u52a8\u4f5c\uff1a95-96 \u65ad\u5f00\uff0c\u63a5\u89e6\u5668\u91ca\u653e"
                view.hapticConfirm()
            }
            else -> {
                statusState.value = "\u70ed\u7ee7\u7535\u5668\u6b63\u5e38\uff1b\u7535\u52a8\u673a\u8fc7\u8f7d\u540e\u4f1a\u52a8\u4f5c"
                view.hapticTick()
            }
        }
        return
    }
    // Needs at least a released and a pressed state. A momentary device with fewer falls through
    // to the size check below and does nothing.
    if (definition.interactionType == "momentary" && definition.stateOrder.size >= 2) {
        val released = definition.stateOrder.first()
        val pressed = definition.stateOrder.getOrElse(1) { released }
        // A tap on a device that is already pressed does nothing, so repeated taps do not start
        // overlapping release timers.
        if (current != pressed) {
            view.hapticTick()
            states.put(instance.id, pressed)
            statusState.value = definition.displayName + "\u89e6\u70b9\u5df2\u52a8\u4f5c"
            // The release coroutine runs in the composition's scope. It outlives this call and is
            // cancelled if the screen leaves composition.
            coroutineScope.launch {
                momentaryEffect(
                    definition, states, instance, pressed, released, scenario, baseScenario, componentsMap,
                    addedInstancesState, removedInstanceIdsState, instancePositionsState, wiresState, undoStackState,
                    nextWireIdState, redoStackState
                )
            }
        }
        return
    }
    // Devices with fewer than two states have nothing to switch to.
    if (definition.stateOrder.size < 2) {
        return
    }
    val index = definition.stateOrder.indexOf(current)
    // Cycles through stateOrder. With the order [a, b, c], state c moves to a because (2 + 1) % 3
    // = 0. A state not in the list counts as index 0 and moves to b.
    val next = definition.stateOrder[((if (index >= 0) index else 0) + 1) % definition.stateOrder.size]
    // The next state is tried on a copy of effectiveStates first. If the simulator reports a short
    // circuit, the live map is left untouched and the switch is refused.
    val nextStates = LinkedHashMap<String, String>(effectiveStates)
    nextStates.put(instance.id, next)
    if (CircuitSimulator.evaluate(
            scenario,
            wiresState.value,
            nextStates,
            manuallyClosedContactorIdsState.value
        ).shortCircuit
    ) {
        // The switch is refused as a whole: the device keeps its state and no history entry is
        // made.
        warningMessageState.value = "\u64cd\u4f5c\u88ab\u963b\u6b62\uff1a\u5f53\u524d\u63a5\u7ebf\u5b58\u5728\u77ed\u8def\uff0c\u4e0d\u80fd\u5408\u95f8"
        statusState.value = warningMessageState.value!!
        view.hapticReject()
    } else {
        commit(
            undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState,
            instancePositionsState, nextWireIdState, redoStackState,
            { states[instance.id] = next }
        )
        statusState.value = definition.displayName + "\u72b6\u6001\u5df2\u5207\u6362"
        view.hapticTick()
    }
}

/**
 * Forces a contactor closed for as long as it is held, by adding it to the manually closed set;
 * the release arrives through onContactorRelease. Only contactors react, and only outside edit
 * mode and teaching. The force is refused while any thermal relay is tripped or when it would
 * short the circuit. No device state is written here; the simulator receives the set on its next
 * run.
 */
private fun handleDeviceLongPress(
    teachingActive: Boolean,
    scenario: ScenarioDefinition,
    view: View,
    states: SnapshotStateMap<String, String>,
    editModeState: MutableState<Boolean>,
    warningMessageState: MutableState<String?>,
    statusState: MutableState<String>,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    instance: DeviceInstance
) {
    // The long-press force applies only to contactors, outside teaching mode, and only while
    // editModeState is false.
    if (!editModeState.value && !teachingActive &&
        scenario.definitionFor(instance).electrical.model == "contactor"
    ) {
        // A tripped thermal relay forbids forcing any contactor closed.
        for (other in scenario.instances) {
            val otherDefinition = scenario.definitionFor(other)
            if (otherDefinition.electrical.model == "thermal_overload_relay" &&
                states[other.id] == otherDefinition.stateFor(
                    "tripped",
                    "tripped"
                )
            ) {
                warningMessageState.value = "\u70ed\u7ee7\u7535\u5668\u5df2\u52a8\u4f5c\uff0c\u7981\u6b62\u5f3a\u5236\u5438\u5408\u63a5\u89e6\u5668\uff0c\u5fc5\u987b\u5148\u6392\u9664\u8fc7\u8f7d\u5e76\u590d\u4f4d"
                statusState.value = warningMessageState.value!!
                view.hapticReject()
                return
            }
        }
        // Collects contactors whose stored state is the closed one. They count as forced too in
        // the trial below.
        val energized = ArrayList<DeviceInstance>()
        for (other in scenario.instances) {
            val otherDefinition = scenario.definitionOrNull(other)
            if (otherDefinition?.electrical?.model == "contactor" && states[other.id] == scenario.definitionFor(other).stateFor(
                    "energized",
                    "closed"
                )
            ) {
                energized.add(other)
            }
        }
        val energizedIds = ArrayList<String>(energized.size)
        val size = energized.size
        var i = 0
        while (i < size) {
            val contactor = energized[i]
            i++
            energizedIds.add(contactor.id)
        }
        // The check uses the scenario built from baseScenario, not scenario. It counts the closed
        // contactors and this instance as manually closed, so a clash with another closed
        // contactor shows up before anything changes.
        val evaluation = CircuitSimulator.evaluate(
            buildScenario(
                baseScenario, componentsMap, addedInstancesState, removedInstanceIdsState, instancePositionsState
            ),
            wiresState.value,
            states.toMap(),
            manuallyClosedContactorIdsState.value + energizedIds + instance.id
        )
        // On a short the set stays unchanged, and the user gets a warning and a reject haptic.
        if (evaluation.shortCircuit) {
            warningMessageState.value = "\u5df2\u963b\u6b62\uff1a\u5f3a\u5236\u6309\u4e0b\u8fd9\u4e2a\u63a5\u89e6\u5668\u4f1a\u9020\u6210\u76f8\u95f4\u77ed\u8def\uff08\u53e6\u4e00\u4e2a\u63a5\u89e6\u5668\u8fd8\u5728\u5438\u5408\uff09\u3002\u8bf7\u5148\u6309\u505c\u6b62\u6309\u94ae\u8ba9\u7ebf\u8def\u505c\u4e0b\u6765\u3002"
            statusState.value = warningMessageState.value!!
            view.hapticReject()
            return
        }
        // The instance joins the manually closed ids only after both the relay check and the
        // short-circuit check pass. Either rejection returns with them unchanged.
        manuallyClosedContactorIdsState.value = manuallyClosedContactorIdsState.value + instance.id
        view.hapticConfirm()
        statusState.value = "KM \u5f3a\u5236\u5438\u5408\u4e2d\uff08\u624b\u6309\u8854\u94c1\uff09\uff1a\u677e\u5f00\u624b\u6307\u5373\u4ea4\u7ed9\u7ebf\u5708\u51b3\u5b9a\u662f\u5426\u4fdd\u6301"
    }
}

/**
 * Ends a long-press force on a contactor. Its id leaves the manually closed set first, then its
 * coil is checked with no contactor forced. If the coil is unpowered, the contactor is set to its
 * de-energized state as an undo entry; otherwise it stays closed. Edit mode and non-contactors are
 * ignored, and the status line reports which case happened.
 */
private fun onContactorRelease(
    scenario: ScenarioDefinition,
    states: SnapshotStateMap<String, String>,
    editModeState: MutableState<Boolean>,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    statusState: MutableState<String>,
    instance: DeviceInstance,
) {
    // In edit mode releases are ignored too, so manuallyClosedContactorIdsState stays as it is.
    if (editModeState.value) return
    if (scenario.definitionFor(instance).electrical.model != "contactor") return
    manuallyClosedContactorIdsState.value = manuallyClosedContactorIdsState.value - instance.id
    // 手指放开后，线圈若已断电，接触器回到断开。
    val liveScenario = buildScenario(
        baseScenario, componentsMap, addedInstancesState, removedInstanceIdsState, instancePositionsState
    )
    // With an empty forced set, the result depends only on the wiring and states, not on any other
    // contactor being held.
    val holding = CircuitSimulator.evaluate(liveScenario, wiresState.value, states.toMap(), emptySet())
        .energizedCoilInstanceIds.contains(instance.id)
    if (!holding) {
        val definition = scenario.definitionFor(instance)
        commit(
            undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState,
            instancePositionsState, nextWireIdState, redoStackState
        ) {
            states[instance.id] = definition.stateFor("deEnergized", "open")
        }
    }
    statusState.value = if (holding) {
            "\u5df2\u677e\u5f00\u624b\u6307\uff1a\u7ebf\u5708\u6709\u7535\uff0c\u63a5\u89e6\u5668\u4fdd\u6301\u5438\u5408\uff08\u8981\u91ca\u653e\u8bf7\u6309\u505c\u6b62\u6309\u94ae\u6216\u65ad\u95f8\uff09"
        } else {
            "\u5df2\u677e\u5f00\u624b\u6307\uff1a\u7ebf\u5708\u6ca1\u6709\u5f97\u7535\uff0c\u63a5\u89e6\u5668\u5df2\u91ca\u653e"
        }
}

/**
 * Follows a finger on a momentary device. A press sets the pressed state; a release sets the
 * released state and lets settleMomentaryRelease drop contactors that lost their coil. Only
 * presses are filtered in teaching and counted as actions, so a release is never refused. The
 * state changes themselves skip history.
 */
private fun handleMomentaryPressChange(
    teachingActive: Boolean,
    scenario: ScenarioDefinition,
    view: View,
    states: SnapshotStateMap<String, String>,
    editModeState: MutableState<Boolean>,
    teachingTestStep: TeachingTestStep?,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingActionsState: MutableIntState,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    instance: DeviceInstance,
    isPress: Boolean,
) {
    if (editModeState.value) return
    if (teachingActive && isPress && !teachingAllowsDevicePress(teachingTestStep, teachingPhaseState, instance)) return
    val definition = scenario.definitionFor(instance)
    if (definition.interactionType != "momentary" || definition.stateOrder.size < 2) return
    val releasedState = definition.stateOrder.first()
    val pressedState = definition.stateOrder.getOrElse(1) { releasedState }
    if (teachingActive && isPress) {
        teachingActionsState.intValue = teachingActionsState.intValue + 1
    }
    if (isPress) {
        view.hapticTick()
    }
    states[instance.id] = if (isPress) pressedState else releasedState
    if (!isPress) {
        settleMomentaryRelease(
            scenario,
            states,
            baseScenario,
            componentsMap,
            addedInstancesState,
            removedInstanceIdsState,
            instancePositionsState,
            wiresState,
            undoStackState,
            nextWireIdState,
            redoStackState,
            instance.id,
        )
    }
}

/**
 * Guided wiring: only the two terminals of the current step respond. A first valid tap picks one,
 * tapping it again unpicks it, and the other terminal tries addWire with the usual checks; a wire
 * that is added advances to the next step. Any other terminal is refused with a toast, and a
 * refused wire leaves the step in place with nothing picked.
 */
private fun onTeachingTerminalClick(
    activeWiringStep: TeachingWiringStep?,
    view: View,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingSelectedState: MutableState<TerminalRef?>,
    scenario: ScenarioDefinition,
    wireRouter: OrthogonalWireRouter,
    effectiveStates: Map<String, String>,
    warningMessageState: MutableState<String?>,
    statusState: MutableState<String>,
    wiresState: MutableState<List<WireConnection>>,
    nextWireIdState: MutableIntState,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    teachingScript: TeachingScript?,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingHintState: MutableState<String?>,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingActionsState: MutableIntState,
    teachingIndexState: MutableIntState,
    teachingDialogState: MutableState<TeachingDialog?>,
    terminal: TerminalRef,
) {
    val wiringStep = activeWiringStep ?: return
    // Comparing against both ends lets the user start from either terminal of the step.
    val accepted = when (terminal) {
        wiringStep.from -> wiringStep.from
        wiringStep.to -> wiringStep.to
        else -> null
    }
    if (accepted == null) {
        teachingRefuse(view, teachingToastState)
        return
    }
    val first = teachingSelectedState.value
    if (first == null) {
        teachingSelectedState.value = accepted
        view.hapticTick()
        return
    }
    if (first == accepted) {
        // 点回同一个端子：取消这次选择，不按失败计数
        teachingSelectedState.value = null
        view.hapticTick()
        return
    }
    val ok = addWire(
        scenario, wireRouter, effectiveStates, warningMessageState, statusState, wiresState, nextWireIdState,
        manuallyClosedContactorIdsState, undoStackState, states, addedInstancesState, removedInstanceIdsState,
        instancePositionsState, redoStackState,
        first, accepted,
    )
    // Cleared before the branch, so both outcomes leave nothing picked.
    teachingSelectedState.value = null
    if (ok) {
        view.hapticConfirm()
        advanceTeaching(
            teachingScript, teachingPhaseState, teachingSelectedState, teachingHintState, teachingSatisfiedState,
            teachingActionsState, teachingIndexState, teachingDialogState
        )
    } else {
        view.hapticReject()
    }
}

/** 把当前状态压入撤销栈（最多保留 100 条），并清空重做栈。 */
private fun pushHistory(
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
) {
    // Appending and then keeping the last 100 drops the oldest entry once the stack is full: with
    // 100 entries, the next push removes the first.
    undoStackState.value = (undoStackState.value + snapshot(states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState)).takeLast(100)
    // Any new edit clears redo, because the redo entries branched from a state that is no longer
    // current.
    redoStackState.value = emptyList()
}

/**
 * Takes the newest redo entry, pushes the current state onto the undo stack, removes the entry
 * from redo and restores it. The undo push here does not go through pushHistory, so the remaining
 * redo entries survive.
 */
private fun redo(
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    pendingTerminalState: MutableState<TerminalRef?>,
    statusState: MutableState<String>,
) {
    if (redoStackState.value.isEmpty()) return
    val next = redoStackState.value.last()
    undoStackState.value += snapshot(states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState)
    redoStackState.value = redoStackState.value.dropLast(1)
    restore(states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState, pendingTerminalState, next)
    statusState.value = "\u5df2\u6062\u590d\u4e0b\u4e00\u6b65"
}

/** 按端子当前位置，为连到该器件的导线重新直角走线。 */
private fun refreshWiresFor(
    wiresState: MutableState<List<WireConnection>>,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    instanceId: String,
) {
    // Returns early when no wire touches the instance, so moving an unwired device builds no
    // router.
    if (wiresState.value.isEmpty() || wiresState.value.none { it.from.instanceId == instanceId || it.to.instanceId == instanceId }) return
    // Built from the state objects at call time, so the routing sees a just-finished move before
    // recomposition rebuilds scenario.
    val liveScenario = buildScenario(baseScenario, componentsMap, addedInstancesState, removedInstanceIdsState, instancePositionsState)
    val liveRouter = OrthogonalWireRouter(liveScenario)
    val updated = wiresState.value.map { wire ->
        if (wire.from.instanceId == instanceId || wire.to.instanceId == instanceId) {
            val route = liveRouter.route(
                liveScenario.terminalPosition(wire.from),
                liveScenario.terminalPosition(wire.to),
            )
            // A failed or empty route keeps the old path; drawing still snaps its ends to the
            // terminals.
            if (!route.isNullOrEmpty()) wire.copy(path = route) else wire
        } else {
            wire
        }
    }
    // Writes only when a path changed, which avoids a needless state change and autosave.
    if (updated != wiresState.value) wiresState.value = updated
}

/**
 * Replaces the whole editor state with a snapshot. The pending terminal is cleared because it may
 * name an instance the snapshot lacks. Selection, teaching state and forced contactors are not in
 * snapshots and stay as they are.
 */
private fun restore(
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    pendingTerminalState: MutableState<TerminalRef?>,
    snapshot: WireEditorSnapshot,
) {
    wiresState.value = snapshot.wires
    // The states map is cleared before putAll so that instance states missing from the snapshot
    // don't survive the restore.
    states.clear()
    states.putAll(snapshot.states)
    addedInstancesState.value = snapshot.addedInstances
    removedInstanceIdsState.value = snapshot.removedInstanceIds
    instancePositionsState.value = snapshot.instancePositions
    nextWireIdState.intValue = snapshot.nextWireId
    pendingTerminalState.value = null
}

/** 点动器件松开后，若它要求先断后合，就把线圈已失电却仍处于吸合状态的接触器释放。 */
private fun settleMomentaryRelease(
    scenario: ScenarioDefinition,
    states: SnapshotStateMap<String, String>,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    instanceId: String,
) {
    // Nothing to settle if the instance is gone or its definition is unknown.
    val momentaryDefinition = scenario.instances.firstOrNull { it.id == instanceId }?.let { scenario.definitionOrNull(it) } ?: return
    // Only devices flagged breakBeforeMake settle contactors on release.
    if (!momentaryDefinition.breakBeforeMake) return
    // Evaluated on a scenario rebuilt from the state objects, with no contactor forced and the
    // released device's id passed as openContactInstanceIds.
    val result = CircuitSimulator.evaluate(
        buildScenario(baseScenario, componentsMap, addedInstancesState, removedInstanceIdsState, instancePositionsState),
        wiresState.value,
        states.toMap(),
        emptySet(),
        openContactInstanceIds = setOf(instanceId),
    )
    // Contactors stored as closed whose coil is not in that result's energized set.
    val droppedOutContactors = scenario.instances.filter { instance ->
        val definition = scenario.definitionOrNull(instance)
        definition != null &&
            definition.electrical.model == "contactor" &&
            instance.id !in result.energizedCoilInstanceIds &&
            states[instance.id] == definition.stateFor("energized", "closed")
    }
    if (droppedOutContactors.isNotEmpty()) {
        // All drop-outs share one undo entry.
        commit(undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState, redoStackState) {
            droppedOutContactors.forEach { instance ->
                val definition = scenario.definitionFor(instance)
                states[instance.id] = definition.stateFor("deEnergized", "open")
            }
        }
    }
}

/**
 * Captures the editor state. The states map is copied with toMap, while the other fields take the
 * collections their states hold now, which the handlers replace rather than change in place.
 */
private fun snapshot(
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
) = WireEditorSnapshot(
    wiresState.value,
    states.toMap(),
    addedInstancesState.value,
    removedInstanceIdsState.value,
    instancePositionsState.value,
    nextWireIdState.intValue,
)

/** 开始教学前检查脚本所需的器件；有缺的列出清单，否则请求确认开始。 */
private fun requestTeachingStart(
    teachingScript: TeachingScript?,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    teachingDialogState: MutableState<TeachingDialog?>,
) {
    if (teachingScript == null) return
    // Scenario definitions are merged with componentsMap. On a duplicate key the componentsMap entry
    // wins, because Map plus keeps the right-hand value.
    val missing = teachingScript.resolveMissing(baseScenario.copy(definitions = baseScenario.definitions + componentsMap))
    // Any missing item blocks the start and is listed in place of the confirmation.
    if (missing.isNotEmpty()) {
        teachingDialogState.value = TeachingDialog.Missing(missing)
        return
    }
    teachingDialogState.value = TeachingDialog.StartConfirm
}

/** 教学中只接受当前步骤高亮的器件；其余器件给出拒绝提示，不计次数。 */
private fun teachingAcceptsDevice(
    teachingTestStep: TeachingTestStep?,
    view: View,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingActionsState: MutableIntState,
    instance: DeviceInstance,
): Boolean {
    // With no test step, during wiring for example, every device tap is refused.
    val target = teachingTestStep ?: run {
        teachingRefuse(view, teachingToastState)
        return false
    }
    if (instance.id !in target.highlight) {
        teachingRefuse(view, teachingToastState)
        return false
    }
    // An accepted tap counts as an action for steps that wait for one.
    teachingActionsState.intValue = teachingActionsState.intValue + 1
    return true
}

/** 只有处于测试阶段、且器件在当前步骤的高亮中时，才允许按下。 */
private fun teachingAllowsDevicePress(
    teachingTestStep: TeachingTestStep?,
    teachingPhaseState: MutableState<TeachingPhase>,
    instance: DeviceInstance,
): Boolean {
    return teachingPhaseState.value == TeachingPhase.Test &&
        teachingTestStep?.highlight?.contains(instance.id) == true
}

/**
 * Refusal toast with a rising counter, so repeated refusals give distinct values and each one
 * restarts the six-second dismiss timer.
 */
private fun teachingRefuse(view: View, teachingToastState: MutableState<Pair<Int, String>?>) {
    view.hapticReject()
    teachingToastState.value = Pair((teachingToastState.value?.first ?: 0) + 1, "\u8bf7\u6309\u7167\u6b65\u9aa4\u6765")
}

// Deletes the selected wire, or else the selected device with all its wires; the power source cannot be deleted.
private fun handleDeleteClick(
    view: View,
    scenario: ScenarioDefinition,
    selectedWireIdState: MutableState<String?>,
    selectedDeviceIdState: MutableState<String?>,
    wiresState: MutableState<List<WireConnection>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    statusState: MutableState<String>,
    warningMessageState: MutableState<String?>,
    pendingTerminalState: MutableState<TerminalRef?>,
) {
    val selectedWireId = selectedWireIdState.value
    val selectedDeviceId = selectedDeviceIdState.value
    // A selected wire goes first: only it is deleted, and any device selection is kept for the
    // next delete.
    selectedWireId?.let { wireId ->
        commit(
            undoStackState,
            states,
            wiresState,
            addedInstancesState,
            removedInstanceIdsState,
            instancePositionsState,
            nextWireIdState,
            redoStackState
        ) {
            removeWireById(wiresState, wireId)
        }
        selectedWireIdState.value = null
        statusState.value = "已删除导线"
        view.hapticConfirm()
        return
    }
    selectedDeviceId?.let { deviceId ->
        val deviceInstance = scenario.instances.find { it.id == deviceId }
        val deviceDefinition = deviceInstance?.let { instance ->
            scenario.definitionOrNull(instance)
        }

        // The check looks the device up in the scenario definition, not in addedInstancesState, so a
        // device missing there, or with no known definition, is still deleted.
        if (deviceDefinition?.powerSource != null) {
            // The power source is refused without a history entry and without clearing the
            // selection.
            warningMessageState.value = "电源是画布的固定元件，不能删除"
            return
        }

        commit(
            undoStackState,
            states,
            wiresState,
            addedInstancesState,
            removedInstanceIdsState,
            instancePositionsState,
            nextWireIdState,
            redoStackState
        ) {
            removeDeviceAndConnections(deviceId, removedInstanceIdsState, addedInstancesState, instancePositionsState, wiresState)
        }
        selectedDeviceIdState.value = null
        // The pending pick is cleared too, since it may name a terminal of the deleted device.
        pendingTerminalState.value = null
        statusState.value = "已删除元件及其接线"
        view.hapticConfirm()
    }
}

private fun removeWireById(wiresState: MutableState<List<WireConnection>>, wireId: String) {
    wiresState.value = wiresState.value.filter { it.id != wireId }
}

/**
 * Removes a device of either kind: its id joins the removed set, an added instance with that id is
 * dropped, and its position and every wire at either end are deleted. On the next load the removed
 * set is filtered down to base ids.
 */
private fun removeDeviceAndConnections(
    deviceId: String,
    removedInstanceIdsState: MutableState<Set<String>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
) {
    removedInstanceIdsState.value = removedInstanceIdsState.value + deviceId
    addedInstancesState.value = addedInstancesState.value.filter { it.id != deviceId }
    instancePositionsState.value = instancePositionsState.value - deviceId
    wiresState.value = wiresState.value.filterNot {
        it.from.instanceId == deviceId || it.to.instanceId == deviceId
    }
}

// Toggles edit mode; on leaving it clears the selection and saves the current layout.
private fun toggleEditModeAndSave(
    context: Context,
    subjectId: String,
    editModeState: MutableState<Boolean>,
    libraryVisibleState: MutableState<Boolean>,
    pendingTerminalState: MutableState<TerminalRef?>,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
) {
    editModeState.value = !editModeState.value
    // This tests the new value, so the cleanup and save run only when edit mode ends.
    if (!editModeState.value) {
        libraryVisibleState.value = false
        pendingTerminalState.value = null
        selectedDeviceIdState.value = null
        selectedWireIdState.value = null
        // Only device positions are saved, keyed by subjectId.
        LayoutPreferences.save(context, instancePositionsState.value, subjectId)
    }
}

/**
 * Places a library item as a new added instance, centred on a board point. Power sources are
 * refused. The id is built from the asset root, the last dotted part of the definition id and a
 * counter. The scale comes from the definition or from its size, and the ratings from its first
 * load with a rated power or from the electrical defaults. Instance, position and state are added
 * in one commit.
 */
private fun addLibraryComponent(
    scenario: ScenarioDefinition,
    warningMessageState: MutableState<String?>,
    nextGeneratedInstanceState: MutableIntState,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    wiresState: MutableState<List<WireConnection>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    statusState: MutableState<String>,
    item: ComponentLibraryItem,
    atCenter: Vec2,
) {
    // Power sources are refused before any id is generated, so the counter does not advance.
    if (item.definition.powerSource != null) {
        warningMessageState.value = "电源是固定元件，不能从元件栏添加（每个画布只有一个）"
        return
    }

    // Characters other than letters, digits and underscore become underscores. Asset root k23 with
    // id lib.relay-x gives k23_relay_x, and counter 3 then makes k23_relay_x_3.
    val baseId = "${item.definition.assetRoot}_${item.definition.id.substringAfterLast('.')}"
        .replace(Regex("[^A-Za-z0-9_]"), "_")
    var newInstanceId = "${baseId}_${nextGeneratedInstanceState.intValue}"
    nextGeneratedInstanceState.intValue += 1
    // Keeps counting until the id is unused in the current scenario. The counter advances on every
    // try.
    while (scenario.instances.any { it.id == newInstanceId }) {
        newInstanceId = "${baseId}_${nextGeneratedInstanceState.intValue}"
        nextGeneratedInstanceState.intValue += 1
    }
    // Large artwork is shrunk: a largest side over 1200 gives 0.45, over 700 gives 0.65, anything
    // else 1. So 1500 by 400 gives 0.45, and exactly 700 gives 1.
    val fitScale =
        (maxOf(item.definition.baseWidth, item.definition.baseHeight)).let { baseSize ->
            when {
                baseSize > 1200f -> 0.45f
                baseSize > 700f -> 0.65f
                else -> 1f
            }
        }
    // A scale set in the definition overrides the size rule.
    val workbenchScale = item.definition.defaultScale ?: fitScale
    // The first load that declares a rated power supplies both power and voltage. Without one, the
    // electrical defaults are used.
    val ratedLoad = item.definition.electrical.loads.firstOrNull { it.ratedPowerW != null }
    // The top-left corner is offset by half the scaled size, so the drop point becomes the centre.
    // A base width of 400 at scale 0.65 puts the left edge 130 units left of the point.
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
        ratedLoad?.ratedPowerW ?: item.definition.electrical.defaultPowerW,
        ratedLoad?.ratedVoltageV ?: item.definition.electrical.defaultVoltageV,
        item.definition.electrical.defaultPowerFactor
    )

    // History is pushed before the mutation, so one undo removes the instance, its position and
    // its state together.
    commit(
        undoStackState,
        states,
        wiresState,
        addedInstancesState,
        removedInstanceIdsState,
        instancePositionsState,
        nextWireIdState,
        redoStackState
    ) {
        addedInstancesState.value = addedInstancesState.value + placement
        instancePositionsState.value = instancePositionsState.value + (newInstanceId to placement.position)
        states[newInstanceId] = item.definition.defaultState
    }
    statusState.value = "已添加元件：${item.definition.displayName}"
}

/**
 * Single entry point for undoable edits. The state before the action goes onto the undo stack,
 * redo is cleared, and then the action runs. Writes made before commit is called are already in
 * the snapshot, so undoing this step does not revert them.
 */
private fun commit(
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    action: () -> Unit,
) {
    pushHistory(
        undoStackState,
        states,
        wiresState,
        addedInstancesState,
        removedInstanceIdsState,
        instancePositionsState,
        nextWireIdState,
        redoStackState
    )
    action()
}

/**
 * Adds a wire between two terminals after checks in this order: same terminal, existing connection
 * in either direction, wire count at both terminals, a route around devices, then a simulator
 * trial. A refusal sets the warning and the status and returns false. Success commits the wire
 * under the next id and returns true.
 */
private fun addWire(
    scenario: ScenarioDefinition,
    wireRouter: OrthogonalWireRouter,
    effectiveStates: Map<String, String>,
    warningMessageState: MutableState<String?>,
    statusState: MutableState<String>,
    wiresState: MutableState<List<WireConnection>>,
    nextWireIdState: MutableIntState,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    fromTerminal: TerminalRef,
    toTerminal: TerminalRef,
): Boolean {
    if (fromTerminal == toTerminal) {
        warningMessageState.value = "不能连接同一个端子"
        statusState.value = warningMessageState.value!!
        return false
    }
    // Duplicates are detected in both directions, so an existing A to B wire blocks B to A.
    val duplicate = wiresState.value.any {
        (it.from == fromTerminal && it.to == toTerminal) ||
            (it.from == toTerminal && it.to == fromTerminal)
    }
    if (duplicate) {
        warningMessageState.value = "这两个端子已经连接，不需要重复接线"
        statusState.value = warningMessageState.value!!
        return false
    }
    val fromTerminalDefinition = scenario.terminalDefinition(fromTerminal)
    val toTerminalDefinition = scenario.terminalDefinition(toTerminal)
    // The counts include wires attached at either end.
    val fromWires = wiresState.value.count { it.from == fromTerminal || it.to == fromTerminal }
    val toWires = wiresState.value.count { it.from == toTerminal || it.to == toTerminal }
    // Both ends must have room: a terminal with maxWires 2 and two wires already refuses a third.
    if (fromWires >= fromTerminalDefinition.maxWires || toWires >= toTerminalDefinition.maxWires) {
        warningMessageState.value = "接线错误：单个端子最多只能接 ${fromTerminalDefinition.maxWires} 根线"
        statusState.value = warningMessageState.value!!
        return false
    }
    val points = wireRouter.route(
        scenario.terminalPosition(fromTerminal),
        scenario.terminalPosition(toTerminal)
    )
    // A null route means the router found no path. The wire is then refused rather than drawn
    // straight.
    if (points == null) {
        warningMessageState.value = "无法布线：找不到绕过元件的路径"
        statusState.value = warningMessageState.value!!
        return false
    }
    // The probe wire does not advance nextWireIdState; only a committed wire uses up a number.
    val candidate = WireConnection(
        "probe_${nextWireIdState.intValue}",
        fromTerminal,
        toTerminal,
        points
    )
    // The trial runs with the candidate added, the current switch states and the manually closed
    // contactors. A connection that trips a protective fault is reported as such even if it would
    // also short.
    val probe = CircuitSimulator.evaluate(
        scenario,
        wiresState.value + candidate,
        effectiveStates,
        manuallyClosedContactorIdsState.value
    )
    if (probe.protectiveFault) {
        warningMessageState.value = "保护故障：火线 L 不能直接连接到 PE 保护端子"
        statusState.value = warningMessageState.value!!
        return false
    }
    if (probe.shortCircuit) {
        warningMessageState.value = "短路保护：该连接会让电源 L/N 直接导通，已阻止接线"
        statusState.value = warningMessageState.value!!
        return false
    }
    commit(
        undoStackState,
        states,
        wiresState,
        addedInstancesState,
        removedInstanceIdsState,
        instancePositionsState,
        nextWireIdState,
        redoStackState
    ) {
        // The id uses the counter before the increment, so the first wire on a board with nothing
        // saved is wire_1.
        wiresState.value =
            wiresState.value + WireConnection("wire_${nextWireIdState.intValue}", fromTerminal, toTerminal, points)
        nextWireIdState.intValue += 1
    }
    statusState.value = "已连接 ${fromTerminal.key} → ${toTerminal.key}"
    return true
}

/**
 * Switches into guided wiring at step one. Edit mode, the drawer, both selections and the pending
 * terminal are cleared, and every teaching field starts fresh.
 */
private fun beginTeaching(
    editModeState: MutableState<Boolean>,
    libraryVisibleState: MutableState<Boolean>,
    pendingTerminalState: MutableState<TerminalRef?>,
    selectedDeviceIdState: MutableState<String?>,
    selectedWireIdState: MutableState<String?>,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingIndexState: MutableIntState,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingActionsState: MutableIntState,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingRunningState: MutableState<Boolean>,
    teachingDialogState: MutableState<TeachingDialog?>,
    statusState: MutableState<String>,
) {
    editModeState.value = false
    libraryVisibleState.value = false
    pendingTerminalState.value = null
    selectedDeviceIdState.value = null
    selectedWireIdState.value = null
    teachingPhaseState.value = TeachingPhase.Wiring
    teachingIndexState.intValue = 0
    teachingSelectedState.value = null
    teachingHintState.value = null
    teachingToastState.value = null
    teachingActionsState.intValue = 0
    teachingSatisfiedState.value = false
    teachingRunningState.value = true
    teachingDialogState.value = null
    statusState.value = "教学接线：点高亮的两端接线"
}

/**
 * Moves to the next step of the current phase, or opens the phase-end dialog on the last step.
 * With five steps, index 3 moves to 4; at index 4 the index stays and the wiring-done or completed
 * dialog opens. Dismissing the wiring-done dialog and pressing Next opens it again.
 */
private fun advanceTeaching(
    teachingScript: TeachingScript?,
    teachingPhaseState: MutableState<TeachingPhase>,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingActionsState: MutableIntState,
    teachingIndexState: MutableIntState,
    teachingDialogState: MutableState<TeachingDialog?>,
) {
    val total = teachingStepsTotal(teachingScript, teachingPhaseState)
    teachingSelectedState.value = null
    teachingHintState.value = null
    teachingSatisfiedState.value = false
    teachingActionsState.intValue = 0
    if (teachingIndexState.intValue + 1 < total) {
        teachingIndexState.intValue += 1
    } else if (teachingPhaseState.value == TeachingPhase.Wiring) {
        teachingDialogState.value = TeachingDialog.WiresDone
    } else {
        teachingDialogState.value = TeachingDialog.Completed
    }
}

/**
 * teachingIndexState and teachingPhaseState are left as they are.
 */
private fun exitTeaching(
    teachingRunningState: MutableState<Boolean>,
    teachingSelectedState: MutableState<TerminalRef?>,
    teachingHintState: MutableState<String?>,
    teachingToastState: MutableState<Pair<Int, String>?>,
    teachingActionsState: MutableIntState,
    teachingSatisfiedState: MutableState<Boolean>,
    teachingDialogState: MutableState<TeachingDialog?>,
    statusState: MutableState<String>,
) {
    teachingRunningState.value = false
    teachingSelectedState.value = null
    teachingHintState.value = null
    teachingToastState.value = null
    teachingActionsState.intValue = 0
    teachingSatisfiedState.value = false
    teachingDialogState.value = null
    statusState.value = "已退出教学接线"
}

/**
 * Builds the live scenario from the base scenario and the edit state, then runs
 * withDerivedPowerSource on the result. It reads the state objects at call time, so handlers get
 * an up-to-date scenario without waiting for recomposition.
 */
private fun buildScenario(
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
): ScenarioDefinition {
    // Removed ids are dropped from both base and added instances. Stored positions override each
    // instance's own, and library definitions replace base ones with the same key.
    val mergedInstances = (baseScenario.instances + addedInstancesState.value)
        .filterNot { it.id in removedInstanceIdsState.value }
        .map { instance ->
            instance.copy(position = instancePositionsState.value[instance.id] ?: instance.position)
        }
    return baseScenario.copy(
        instances = mergedInstances,
        definitions = baseScenario.definitions + componentsMap
    ).withDerivedPowerSource()
}

/**
 * Builds the export text through WiringExport from the live scenario, the current wires and the
 * device states.
 */
private fun exportWiringJson(
    scenario: ScenarioDefinition,
    states: SnapshotStateMap<String, String>,
    subjectId: String,
    assetRoot: String,
    wiresState: MutableState<List<WireConnection>>,
): String {
    // states is copied to a plain map, so the export is not tied to later state changes.
    return WiringExport.toJson(scenario, wiresState.value, states.toMap(), subjectId, assetRoot)
}

/**
 * Because of the as? cast, this does nothing when no clipboard service is returned.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText("接线参数", text))
}

// A wire resolves when it has at least two path points and both ends name an existing
// instance whose definition declares the referenced terminal.
private fun WireConnection.isResolvableIn(instancesById: Map<String, DeviceInstance>,
    definitions: Map<String, DeviceDefinition>): Boolean {
  fun resolvable(ref: TerminalRef): Boolean {
    val instance: DeviceInstance = instancesById[ref.instanceId] ?: return false
    val definition: DeviceDefinition = definitions[instance.definitionId] ?: return false
    if (definition.terminals.none { it.id == ref.terminalId }) return false
    return true
  }
  // A wire needs at least two route points before its ends are checked.
  if (path.size < 2) return false
  return resolvable(from) && resolvable(to)
}

// Drops edits that no longer fit the scenario: instances with unknown definitions or
// duplicate ids, removals of instances the scenario lacks, and positions, states and
// wires that refer to missing instances or terminals.
private fun WireEditorSnapshot.sanitized(baseScenario: ScenarioDefinition,
    libraryDefinitions: Map<String, DeviceDefinition>): WireEditorSnapshot {
  // Library definitions are merged on the right, as in buildScenario.
  val definitions = baseScenario.definitions + libraryDefinitions
  val knownAdded = addedInstances
      .filter { definitions.containsKey(it.definitionId) }
      .distinctBy { it.id }
  val backfilledAdded = backfillInstanceRatings(knownAdded, definitions)
  val instancesById = (baseScenario.instances + backfilledAdded).associateBy { it.id }
  val baseInstanceIds = baseScenario.instances.map { it.id }.toSet()
  // Only base instance ids are kept in the removed set.
  val validRemovedIds = removedInstanceIds.filter { baseInstanceIds.contains(it) }.toSet()
  val validPositions = instancePositions.filterKeys { instancesById.containsKey(it) }
  // States of unknown instances are dropped; copy keeps nextWireId unchanged.
  val validStates = states.filterKeys { instancesById.containsKey(it) }
  val validWires = wires.filter { it.isResolvableIn(instancesById, definitions) }
  return copy(
      wires = validWires,
      states = validStates,
      addedInstances = backfilledAdded,
      removedInstanceIds = validRemovedIds,
      instancePositions = validPositions
  )
}

/**
 * The two types list the same fields in different orders, so the positional arguments are
 * rearranged here and in toPersistedScene.
 */
private fun PersistedSceneState.toEditorSnapshot(): WireEditorSnapshot {
  return WireEditorSnapshot(wires, states, addedInstances, removedInstanceIds,
      instancePositions, nextWireId)
}

private fun WireEditorSnapshot.toPersistedScene(): PersistedSceneState {
  return PersistedSceneState(addedInstances, removedInstanceIds, instancePositions, states,
      wires, nextWireId)
}

/**
 * Trips each thermal relay that carries its trip current or more while the motor runs, once that
 * relay's delay has passed. Relays are handled one after another, so several overloaded relays
 * wait out their delays in sequence. A relay without a trip current is ignored. The calling effect
 * restarts on any change, which cancels a delay in progress.
 */
private suspend fun monitorThermalRelays(
    thermalRelays: List<DeviceInstance>,
    scenario: ScenarioDefinition,
    simulation: SimulationResult,
    states: SnapshotStateMap<String, String>,
    manuallyClosedContactorIdsState: MutableState<Set<String>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    statusState: MutableState<String>
) {
    thermalRelays.forEach { instance ->
        val tripCurrent = instance.tripCurrentA ?: return@forEach
        val definition = scenario.definitionFor(instance)
        val normalState = definition.stateFor("normal", "normal")
        val trippedState = definition.stateFor("tripped", "tripped")
        val current = simulation.currentByInstance[instance.id] ?: 0f
        // With a trip current of 5 A, 6.2 A qualifies and 4.9 A does not. The relay must also
        // still be in its normal state.
        if (simulation.motorRunning && states[instance.id] == normalState && !(current < tripCurrent)) {
            delay(instance.tripDelayMs)
            // Checked again after the delay, because the user may have tripped or reset the relay
            // meanwhile. Only then are forced contactors released and the trip committed.
            if (states[instance.id] == normalState) {
                manuallyClosedContactorIdsState.value = emptySet()
                commit(undoStackState, states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState, redoStackState) {
                    states[instance.id] = trippedState
                }
                statusState.value = "热继电器过载动作：95-96 断开，接触器释放"
            }
        }
    }
}

/**
 * Timed release for a tapped momentary device. It waits the press duration, at least 320 ms, then
 * releases the device and settles contactors. If the device is no longer pressed by then, for
 * example after a press gesture released it, nothing happens.
 */
private suspend fun momentaryEffect(
    definition: DeviceDefinition,
    states: SnapshotStateMap<String, String>,
    instance: DeviceInstance,
    pressedState: String,
    releasedState: String,
    scenario: ScenarioDefinition,
    baseScenario: ScenarioDefinition,
    componentsMap: Map<String, DeviceDefinition>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    wiresState: MutableState<List<WireConnection>>,
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    nextWireIdState: MutableIntState,
    redoStackState: MutableState<List<WireEditorSnapshot>>
) {
    delay(definition.pressDurationMs.coerceAtLeast(320L))
    if (states[instance.id] == pressedState) {
        // The released state is set before settling, so the settle step sees the device already
        // released.
        states[instance.id] = releasedState
        settleMomentaryRelease(
            scenario = scenario,
            states = states,
            baseScenario = baseScenario,
            componentsMap = componentsMap,
            addedInstancesState = addedInstancesState,
            removedInstanceIdsState = removedInstanceIdsState,
            instancePositionsState = instancePositionsState,
            wiresState = wiresState,
            undoStackState = undoStackState,
            nextWireIdState = nextWireIdState,
            redoStackState = redoStackState,
            instanceId = instance.id
        )
    }
}

/**
 * Mirror of redo: the current state goes onto the redo stack, the newest undo entry is removed
 * from the undo stack, and that entry is restored.
 */
private fun undo(
    undoStackState: MutableState<List<WireEditorSnapshot>>,
    redoStackState: MutableState<List<WireEditorSnapshot>>,
    states: SnapshotStateMap<String, String>,
    wiresState: MutableState<List<WireConnection>>,
    addedInstancesState: MutableState<List<DeviceInstance>>,
    removedInstanceIdsState: MutableState<Set<String>>,
    instancePositionsState: MutableState<Map<String, Vec2>>,
    nextWireIdState: MutableIntState,
    pendingTerminalState: MutableState<TerminalRef?>,
    statusState: MutableState<String>,
) {
    if (undoStackState.value.isEmpty()) return
    val previous = undoStackState.value.last()
    redoStackState.value += snapshot(states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState)
    undoStackState.value = undoStackState.value.dropLast(1)
    restore(states, wiresState, addedInstancesState, removedInstanceIdsState, instancePositionsState, nextWireIdState, pendingTerminalState, previous)
    statusState.value = "已撤销上一步"
}

/**
 * Step count of the active phase, or zero without a script.
 */
private fun teachingStepsTotal(teachingScript: TeachingScript?, teachingPhaseState: MutableState<TeachingPhase>): Int =
    when (teachingPhaseState.value) {
        TeachingPhase.Wiring -> teachingScript?.wiringSteps?.size ?: 0
        TeachingPhase.Test -> teachingScript?.testSteps?.size ?: 0
    }

/**
 * Pill button that becomes accent-filled with a white icon and the exit label while teaching runs.
 */
@Composable
private fun TeachingEntryButton(teachingActive: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { onClick() },
        shape = RoundedCornerShape(999.dp),
        color = if (teachingActive) AccentPrimary else Color.White,
        border = BorderStroke(0.5.dp, OutlineDark)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val fg = if (teachingActive) Color.White else TextPrimary
            Icon(painterResource(R.drawable.ic_teach), contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
            Text(if (teachingActive) "退出教学" else "教学", color = fg, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/**
 * Teaching footer: the phase name with a 1-based step counter and a done marker once the step is
 * satisfied, the instruction, an optional hint, and Exit, optional Detail and Next buttons. Next
 * is always enabled, so a step can be skipped.
 */
@Composable
private fun TeachingBar(
    phase: TeachingPhase,
    stepIndex: Int,
    totalSteps: Int,
    instruction: String,
    hint: String?,
    stepSatisfied: Boolean,
    onExit: () -> Unit,
    onDetail: (() -> Unit)?,
    onNext: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(
            "${if (phase == TeachingPhase.Wiring) "教学接线" else "教学测试"} ${stepIndex + 1}/$totalSteps" +
                if (stepSatisfied) " · 已完成" else "",
            color = TextSecondary,
            fontSize = 12.sp
        )
        Text(instruction, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (hint != null) Text(hint, color = WarningColor, fontSize = 13.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            OutlinedButton(onClick = onExit) { Text("退出") }
            if (onDetail != null) OutlinedButton(onClick = onDetail) { Text("详情") }
            Button(onClick = onNext) { Text("下一步") }
        }
    }
}

/**
 * Shows the dialog for the current teaching dialog value, or nothing for null. The completed
 * dialog uses onFinish for both closing and confirming, so closing it always ends teaching. The
 * export dialog copies its own JSON through onCopy.
 */
@Composable
private fun TeachingDialogHost(
    dialog: TeachingDialog?,
    completionMessage: String,
    onDismiss: () -> Unit,
    onStartConfirm: () -> Unit,
    onBeginTest: () -> Unit,
    onExitConfirm: () -> Unit,
    onFinish: () -> Unit,
    onCopy: (String) -> Unit,
) {
    when (dialog) {
        null -> Unit
        TeachingDialog.StartConfirm -> AppAlertDialog(
            "开始教学", onDismiss, "开始", onStartConfirm,
            "开始教学会清空当前画布上的接线和元件改动，按步骤重新接线。"
        )
        TeachingDialog.ExitConfirm -> AppAlertDialog("退出教学", onDismiss, "退出", onExitConfirm, "确定退出教学吗？")
        TeachingDialog.WiresDone -> AppAlertDialog(
            "接线完成", onDismiss, "开始测试", onBeginTest, "所有接线步骤已完成，接下来按测试流程逐项操作。"
        )
        is TeachingDialog.Export -> AppAlertDialog(
            "接线参数", onDismiss, "复制", { onCopy(dialog.json) }, dismissText = "关闭",
            extra = { Text(dialog.json, fontSize = 11.sp, maxLines = 12, overflow = TextOverflow.Ellipsis) }
        )
        TeachingDialog.Completed -> AppAlertDialog("教学完成", onFinish, "完成", onFinish, completionMessage, null)
        is TeachingDialog.Detail -> AppAlertDialog(
            "第 ${dialog.stepNumber} 步", onDismiss, "知道了", onDismiss,
            dialog.step.instruction + "\n" + dialog.step.detail, null
        )
        is TeachingDialog.Missing -> AppAlertDialog(
            "无法开始教学", onDismiss, "知道了", onDismiss,
            "当前画布缺少教学需要的元件或端子：" + dialog.items.joinToString("、"), null
        )
    }
}

/**
 * Dark rounded pill with white text.
 */
@Composable
private fun TeachingToast(message: String) {
    Surface(shape = RoundedCornerShape(999.dp), color = Color(0xE61A2029)) {
        Text(message, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}

/**
 * Draws a circle in the top-right corner of the transformed visual bounds, in SelectedColor for a
 * positive direction and SourceNeutralColor otherwise, with a label sized to 90 percent of the
 * radius.
 */
private fun DrawScope.drawMotorDirectionBadge(
    instance: DeviceInstance,
    def: DeviceDefinition,
    direction: Int,
    textMeasurer: TextMeasurer,
) {
    // The badge sits at the top-right corner of the device's visual bounds.
    val bounds = instance.transformedRect(def.visualBounds ?: RectD(0f, 0f, def.baseWidth, def.baseHeight))
    // At least 18 board units; at scale 1 the radius is 30.
    val radius = max(18f, 30f * instance.scale)
    val center = Offset(bounds.right - radius, bounds.top + radius)
    drawCircle(if (direction > 0) SelectedColor else SourceNeutralColor, radius, center)
    val layout = textMeasurer.measure(
        if (direction > 0) "正" else "反",
        TextStyle(color = Color.White, fontSize = (radius * 0.9f).toSp(), fontWeight = FontWeight.Bold),
    )
    drawText(layout, topLeft = center - Offset(layout.size.width / 2f, layout.size.height / 2f))
}

/**
 * Straight dashed line between the step's two terminals, brighter as the pulse rises. Over each
 * phase cycle the dash offset moves by two dash lengths, one full on-off period, so the pattern
 * does not jump when the phase restarts.
 */
private fun DrawScope.drawTeachingWireHint(start: Vec2, end: Vec2, zoom: Float, pulse: Float, phase: Float) {
    val dash = 14f / zoom
    drawLine(
        SelectedColor.copy(alpha = 0.45f + 0.4f * pulse),
        Offset(start.x, start.y),
        Offset(end.x, end.y),
        strokeWidth = 4f / zoom,
        cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), -phase * 2f * dash),
    )
}

/**
 * A filled halo that breathes with the pulse, plus a ring that grows from 20 to 46 screen units
 * and fades out over each phase cycle.
 */
private fun DrawScope.drawTeachingTerminalHalo(position: Vec2, zoom: Float, pulse: Float, phase: Float) {
    val center = Offset(position.x, position.y)
    drawCircle(SelectedColor.copy(alpha = 0.25f + 0.25f * pulse), (20f + 8f * pulse) / zoom, center)
    // A ray ring grows and fades over each phase cycle.
    drawCircle(
        SelectedColor.copy(alpha = 1f - phase),
        (20f + 26f * phase) / zoom,
        center,
        style = Stroke(width = 3f / zoom),
    )
}

/**
 * Outline around a highlighted device, 8 to 14 screen units outside its bounds as the pulse rises.
 * At zoom 0.5 and full pulse the inset is 28 board units.
 */
private fun DrawScope.drawTeachingInstanceRing(rect: RectD, zoom: Float, pulse: Float) {
    val inset = (8f + 6f * pulse) / zoom
    drawRoundRect(
        SelectedColor.copy(alpha = 0.5f + 0.4f * pulse),
        Offset(rect.left - inset, rect.top - inset),
        Size(rect.right - rect.left + 2 * inset, rect.bottom - rect.top + 2 * inset),
        CornerRadius(12f / zoom, 12f / zoom),
        style = Stroke(width = 4f / zoom),
    )
}
