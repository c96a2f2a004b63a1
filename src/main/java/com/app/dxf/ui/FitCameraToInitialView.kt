/*
 * Sets the camera scale and offset so the scenario's initial view rectangle fits inside the
 * viewport with 24 units of total padding and sits centered. It does nothing until the viewport
 * has a positive size.
 */
package com.app.dxf.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.app.dxf.k23.ScenarioDefinition

internal fun fitCameraToInitialView(
    viewportWidth: Float,
    viewportHeight: Float,
    scenario: ScenarioDefinition,
    cameraScale: MutableFloatState,
    cameraOffset: MutableState<Offset>
) {
    if (viewportWidth <= 0f || viewportHeight <= 0f) return

    val contentWidth = scenario.initialView.right - scenario.initialView.left
    val contentHeight = scenario.initialView.bottom - scenario.initialView.top
    val padding = 24f

    // Taking the smaller axis ratio keeps both dimensions inside the viewport, and the 0.2 floor
    // limits zoom-out. For example, a 400x300 viewport with 1000x500 content gives min(0.376,
    // 0.552) = 0.376.
    val scale = minOf(
        (viewportWidth - padding) / contentWidth,
        (viewportHeight - padding) / contentHeight
    ).coerceAtLeast(0.2f)

    cameraScale.floatValue = scale
    // Center the scaled initial view inside the viewport.
    cameraOffset.value = Offset(
        x = (viewportWidth - contentWidth * scale) / 2f - scenario.initialView.left * scale,
        y = (viewportHeight - contentHeight * scale) / 2f - scenario.initialView.top * scale
    )
}
