/*
 * Pans and zooms the board camera from transform gestures when edit mode is off, writing the new
 * scale and offset back into shared Compose state.
 */
package com.app.dxf.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class K23BoardPanZoomHandler(
    private val editMode: Boolean,
    private val cameraScale: MutableFloatState,
    private val cameraOffset: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (!editMode) {
            detectTransformGestures { centroid, pan, zoom, _ ->
                val oldScale = cameraScale.floatValue
                val targetScale = (oldScale * zoom).coerceIn(0.15f, 8f)
                val ratio = targetScale / oldScale
                // Scaling the offset's distance from the centroid by the clamped ratio keeps the
                // point under the fingers fixed: on one axis, offset 0, centroid 100 and ratio 2
                // give -100.
                cameraOffset.value = centroid - (centroid - cameraOffset.value) * ratio + pan
                cameraScale.floatValue = targetScale
            }
        }
    }
}
