/*
 * Turns pointer gestures on the board canvas into camera changes and editing callbacks, and does
 * nothing unless edit mode is on. Each gesture first hit-tests the down point in board
 * coordinates, a terminal before an instance. The loop then classifies the movement as a pan, a
 * part drag or a two-finger transform, and the release decides any tap target. Camera scale and
 * offset are mutable state written directly, while the scenario, wires, selection and callbacks
 * are read through State holders at event time. A part drag reports selection and move start, then
 * positions, then an end on release.
 */
package com.app.dxf.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.findEditableInstanceAt
import com.app.dxf.k23.findTerminalAt
import com.app.dxf.k23.findWireAt
import kotlin.math.max

internal class BoardCanvasPointerInput(
    private val editMode: Boolean,
    private val toBoardPoint: (Offset) -> Vec2,
    private val latestScenario: State<ScenarioDefinition>,
    private val cameraScale: MutableFloatState,
    private val cameraOffset: MutableState<Offset>,
    private val latestOnInstanceMoved: State<(String, Vec2) -> Unit>,
    private val latestSelectedInstanceId: State<String?>,
    private val latestOnInstanceSelected: State<(String) -> Unit>,
    private val latestOnInstanceMoveStarted: State<() -> Unit>,
    private val latestWires: State<List<WireConnection>>,
    private val latestOnTerminalClick: State<(TerminalRef) -> Unit>,
    private val latestOnWireSelected: State<(String) -> Unit>,
    private val latestOnBackgroundClick: State<() -> Unit>,
    private val latestOnInstanceTransformEnded: State<(String) -> Unit>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Outside edit mode the handler returns at once, so no gesture is handled or consumed
        // here.
        if (!editMode) return
        awaitEachGesture {
            val first = awaitFirstDown()
            val downBoard = toBoardPoint(first.position)
            // A terminal hit skips the instance lookup, so a drag starting on a terminal can only
            // pan and a tap there reports the terminal.
            val terminalAtDown = findTerminalAt(
                latestScenario.value,
                downBoard,
                cameraScale.floatValue
            )
            // Instances with a power source are never picked up as drag handles.
            val instanceAtDown = if (terminalAtDown != null) null else findEditableInstanceAt(
                latestScenario.value,
                downBoard
            )?.let { id ->
                latestScenario.value.instances.firstOrNull { it.id == id }?.takeIf {
                    // Because these instances give a null result here, a tap on them falls through
                    // to the wire or background cases below.
                    latestScenario.value.definitionOrNull(it)?.powerSource == null
                }
            }

            var gesture = BoardGesture.Undecided
            // past the touch slop, a drag that began on the selected instance moves it;
            // any other drag pans.
            var clickedInstanceId: String? = instanceAtDown?.id
            // The drag origin is captured once at down; every drag position is this origin plus
            // finger travel, and a cancelled drag restores it. The zero vector is only a filler
            // for when no instance was hit.
            var dragOriginPosition: Vec2 =
                instanceAtDown?.position ?: Vec2(0f, 0f)
            // Single-finger travel is measured from this anchor until a transform ends and moves
            // it.
            var startCenter = first.position
            var startOffset = cameraOffset.value
            var startScale = cameraScale.floatValue
            // Overwritten on the first two-finger event before it is ever used as a divisor.
            var startSpread = 1f
            var startFocus = first.position

            do {
                val event = awaitPointerEvent()
                // The loop ends only when every finger has lifted; the gesture value left at that
                // point drives the outcome below.
                if (event.changes.none { it.pressed }) break
                val pressed = event.changes.filter { it.pressed }

                if (pressed.size >= 2) {
                    // a second finger cancels a part drag: the part goes back to its origin
                    if (gesture == BoardGesture.Component) {
                        clickedInstanceId?.let {
                            latestOnInstanceMoved.value(
                                it,
                                dragOriginPosition
                            )
                        }
                        gesture =
                            BoardGesture.Undecided
                        // Clearing the id keeps a later single-finger phase from resuming the drag
                        // and a release from counting as a tap on the part.
                        clickedInstanceId = null
                    }

                    // The center is the mean finger position and the spread the largest distance
                    // from it, floored at 1 so the scale ratio never divides by zero; fingers at
                    // (0,0) and (100,0) give center (50,0) and spread 50.
                    val center = pressed
                        .fold(Offset.Zero) { acc, c -> acc + c.position } /
                        pressed.size.toFloat()
                    val spread = pressed
                        .map { (it.position - center).getDistance() }
                        .max()
                        .coerceAtLeast(1f)
                    val nextGesture = BoardGesture.Transform
                    if (gesture != nextGesture) {
                        // fresh start, or a second finger joined mid-stream: capture the
                        // baseline the transform applies against.
                        startFocus = center
                        startOffset = cameraOffset.value
                        startScale = cameraScale.floatValue
                        startSpread = spread
                    } else {
                        // With start scale 1 and start spread 50, a spread of 100 gives scale 2,
                        // clamped to the 0.15 to 8 range.
                        val nextScale = (startScale * spread / startSpread)
                            .coerceIn(
                                0.15f,
                                8f
                            )
                        val ratio = nextScale / startScale
                        // the board point first under the fingers' center follows the
                        // current center.
                        cameraOffset.value =
                            center - (startFocus - startOffset) * ratio
                        cameraScale.floatValue = nextScale
                    }
                    // All changes are consumed, including those of fingers not counted as pressed.
                    event.changes.forEach { it.consume() }
                    gesture = nextGesture
                } else {
                    // The first finger is preferred so travel stays continuous; if it has lifted,
                    // another pressed finger is used.
                    val change = pressed.firstOrNull { it.id == first.id } ?: pressed.first()
                    if (gesture == BoardGesture.Transform) {
                        // the second finger lifted. re-anchor to the surviving finger so
                        // the following move continues from here.
                        gesture = BoardGesture.Pan
                        // Re-anchoring to the current position makes the next travel start at
                        // zero, so the camera does not jump.
                        startCenter = change.position
                        startOffset = cameraOffset.value
                    } else {
                        val fromStart = change.position - startCenter
                        // The slop check runs only while undecided, so the choice between part
                        // drag and pan is made once per single-finger phase.
                        if (gesture == BoardGesture.Undecided &&
                            fromStart.getDistance() > viewConfiguration.touchSlop
                        ) {
                            gesture = if (clickedInstanceId != null &&
                                clickedInstanceId == latestSelectedInstanceId.value
                            ) {
                                BoardGesture.Component
                            } else {
                                BoardGesture.Pan
                            }
                            if (gesture == BoardGesture.Component) {
                                // Selection is reported before the move start, so both precede the
                                // first position update.
                                clickedInstanceId?.let(latestOnInstanceSelected.value)
                                latestOnInstanceMoveStarted.value()
                            }
                        }

                        when (gesture) {
                            BoardGesture.Pan -> {
                                // Panning shifts the offset one to one with screen travel from the
                                // anchor.
                                cameraOffset.value = startOffset + fromStart
                                change.consume()
                            }

                            BoardGesture.Component -> {
                                val instanceId = clickedInstanceId
                                if (instanceId != null) {
                                    // Dividing screen travel by the scale converts it to board
                                    // units: 40 pixels at scale 2 moves the part 20 units.
                                    latestOnInstanceMoved.value(
                                        instanceId,
                                        Vec2(
                                            dragOriginPosition.x + fromStart.x / cameraScale.floatValue,
                                            dragOriginPosition.y + fromStart.y / cameraScale.floatValue
                                        )
                                    )
                                }
                                change.consume()
                            }

                            // handled above, on the two-finger branch.
                            BoardGesture.Transform -> Unit

                            BoardGesture.Undecided -> Unit
                        }
                    }
                }
            } while (true)

            when (gesture) {
                BoardGesture.Component -> {
                    // The end callback fires only for a part drag still active at release; a drag
                    // cancelled by a second finger gets none.
                    clickedInstanceId?.let(latestOnInstanceTransformEnded.value)
                }

                BoardGesture.Pan,
                BoardGesture.Transform -> Unit

                BoardGesture.Undecided -> {
                    // tap — no movement beyond the touch slop.
                    val wire = if (terminalAtDown == null) {
                        // The wire hit tolerance grows as the camera zooms out: 18 at scale 1, 36
                        // at scale 0.5, and never below 12, as at scale 3.
                        findWireAt(
                            latestScenario.value,
                            latestWires.value,
                            downBoard,
                            max(12f, 18f / cameraScale.floatValue)
                        )
                    } else {
                        null
                    }
                    when {
                        // Tap targets take this priority: terminal, then wire, then a hit
                        // instance, then the background.
                        terminalAtDown != null ->
                            latestOnTerminalClick.value(terminalAtDown)

                        wire != null ->
                            latestOnWireSelected.value(wire)

                        // A tap selects the hit instance whether or not it was already selected.
                        clickedInstanceId != null ->
                            latestOnInstanceSelected.value(clickedInstanceId)

                        else ->
                            latestOnBackgroundClick.value()
                    }
                }
            }
        }
    }
}
