/*
 * Runs one board press from touch down to release. Terminal hits and empty points end it at once.
 * Otherwise the device under the point receives press-change true, then false after release.
 * Contactors also store their id for the long-press check, and on release that id is cleared and a
 * force-release callback is sent.
 */
package com.app.dxf.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.findClickableDeviceAt
import com.app.dxf.k23.findTerminalAt
import kotlin.jvm.internal.Ref.ObjectRef

internal suspend fun PressGestureScope.devicePressSequence(
    toBoardPoint: (Offset) -> Vec2,
    forcePressedInstanceId: ObjectRef<String?>,
    latestScenario: State<ScenarioDefinition>,
    cameraScale: MutableFloatState,
    latestOnDevicePressChange: State<((DeviceInstance, Boolean) -> Unit)>,
    latestOnDeviceForceRelease: State<((DeviceInstance) -> Unit)>,
    offset: Offset,
) {
    val boardPoint = toBoardPoint(offset)
    if (findTerminalAt(latestScenario.value, boardPoint, cameraScale.floatValue) != null) {
        return
    }
    val device = findClickableDeviceAt(latestScenario.value, boardPoint) ?: return
    val model = latestScenario.value.definitionOrNull(device)?.electrical?.model
    val isContactor = model == "contactor"
    if (isContactor) {
        forcePressedInstanceId.element = device.id
    }
    latestOnDevicePressChange.value.invoke(device, true)
    // Resumes on release or cancellation alike, and its result is ignored, so both paths send the
    // release callbacks.
    tryAwaitRelease()
    // The id check skips force release if the stored id was replaced meanwhile.
    if (isContactor && forcePressedInstanceId.element == device.id) {
        forcePressedInstanceId.element = null
        latestOnDeviceForceRelease.value.invoke(device)
    }
    latestOnDevicePressChange.value.invoke(device, false)
}
