/*
 * Turns taps, presses and long presses on the board into scenario callbacks when edit mode is off.
 * Each touch offset is mapped to a board point and hit-tested against terminals and clickable
 * devices in the latest scenario. The press sequence and the long-press dispatcher share one
 * holder for a force-pressed device id, so a long press only fires for the device whose press
 * stored that id.
 */
package com.app.dxf.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectTapGestures
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.findClickableDeviceAt
import com.app.dxf.k23.findTerminalAt
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * The scenario and callbacks arrive as State objects and are read at event time, so each gesture
 * uses their current values.
 */
internal class K23BoardTapHandler(
    private val editMode: Boolean,
    private val toBoardPoint: (Offset) -> Vec2,
    private val latestScenario: State<ScenarioDefinition>,
    private val latestOnDeviceLongPress: State<((DeviceInstance) -> Unit)>,
    private val cameraScale: MutableFloatState,
    private val latestOnDevicePressChange: State<((DeviceInstance, Boolean) -> Unit)>,
    private val latestOnDeviceForceRelease: State<((DeviceInstance) -> Unit)>,
    private val latestTeachingActive: State<Boolean>,
    private val latestOnTerminalClick: State<((TerminalRef) -> Unit)>,
    private val latestOnDeviceClick: State<((DeviceInstance) -> Unit)>,
    private val latestOnBackgroundClick: State<(() -> Unit)>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (editMode) return@invoke
        // Created once per invocation and captured by both the press and long-press lambdas,
        // linking a press to a later long press on the same device.
        val forcePressedInstanceId = ObjectRef<String?>()

        // onPress runs on each touch down, while onLongPress and onTap are alternatives, so a long
        // press takes the place of the tap.
        detectTapGestures(
            onLongPress = { offset ->
                dispatchDeviceLongPress(
                    toBoardPoint,
                    forcePressedInstanceId,
                    latestScenario,
                    latestOnDeviceLongPress,
                    offset,
                )
            },
            onPress = { offset ->
                devicePressSequence(
                    toBoardPoint,
                    forcePressedInstanceId,
                    latestScenario,
                    cameraScale,
                    latestOnDevicePressChange,
                    latestOnDeviceForceRelease,
                    offset,
                )
            },
            onTap = { touchOffset ->
                val boardPoint = toBoardPoint(touchOffset)
                val terminal = findTerminalAt(latestScenario.value, boardPoint, cameraScale.floatValue)
                if (terminal != null && latestTeachingActive.value) {
                    // While teaching is active a terminal hit takes the tap, and device and
                    // background clicks are skipped.
                    latestOnTerminalClick.value.invoke(terminal)
                    return@detectTapGestures
                }
                val device = if (terminal == null) findClickableDeviceAt(latestScenario.value, boardPoint) else null
                if (device != null) {
                    latestOnDeviceClick.value.invoke(device)
                } else {
                    // Also reached when a terminal was hit while teaching is not active, because
                    // the device lookup only runs when no terminal was found.
                    latestOnBackgroundClick.value.invoke()
                }
            },
        )
    }

    companion object {
        /**
         * Hit-tests again at the long-press offset and fires the long-press callback only when the
         * device found is the one whose id the press sequence stored.
         */
        internal fun dispatchDeviceLongPress(
            toBoardPoint: (Offset) -> Vec2,
            forcePressedInstanceId: ObjectRef<String?>,
            latestScenario: State<ScenarioDefinition>,
            latestOnDeviceLongPress: State<((DeviceInstance) -> Unit)>,
            offset: Offset,
        ) {
            val boardPoint = toBoardPoint(offset)
            val device = findClickableDeviceAt(latestScenario.value, boardPoint)
            // If the press stored "a" but the point now lies over device "b" or empty board, the
            // callback is skipped.
            if (device != null && forcePressedInstanceId.element == device.id) {
                latestOnDeviceLongPress.value.invoke(device)
            }
        }
    }
}
