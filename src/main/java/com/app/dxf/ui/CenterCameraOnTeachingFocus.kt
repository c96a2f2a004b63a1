/*
 * Pans the camera so the centroid of a teaching focus's points lands at the viewport center, but
 * only when some point falls outside a 90-unit inner margin. Scale is left unchanged, and the
 * offset is eased over 420 ms while the caller suspends.
 */
package com.app.dxf.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun centerCameraOnTeachingFocus(
    focus: TeachingFocus?,
    viewportWidth: Float,
    viewportHeight: Float,
    cameraScale: MutableFloatState,
    cameraOffset: MutableState<Offset>
) {
    // With no focus points or a viewport that has no positive size, the camera is left untouched.
    if (focus == null || focus.points.isEmpty() || viewportWidth <= 0f || viewportHeight <= 0f) return

    // World points map to screen space as the camera offset plus the point times the scale.
    val viewportPoints = focus.points.map { point ->
        Offset(
            cameraOffset.value.x + point.x * cameraScale.floatValue,
            cameraOffset.value.y + point.y * cameraScale.floatValue
        )
    }
    // Only recenter when some focus point lies outside the visible margin.
    val visibleMargin = 90f
    val allPointsVisible = viewportPoints.all {
        it.x in visibleMargin..(viewportWidth - visibleMargin) &&
            it.y in visibleMargin..(viewportHeight - visibleMargin)
    }
    if (allPointsVisible) return

    val focusCenterX = viewportPoints.sumOf { it.x.toDouble() }.toFloat() / viewportPoints.size
    val focusCenterY = viewportPoints.sumOf { it.y.toDouble() }.toFloat() / viewportPoints.size
    // The screen centroid maps back to world space. For example, offset (0,0), scale 2 and points
    // (10,10),(30,50) give screen points (20,20),(60,100) and centroid (40,60), which is world
    // (20,30); in a 400x300 viewport the target offset is (160,90).
    val worldX = (focusCenterX - cameraOffset.value.x) / cameraScale.floatValue
    val worldY = (focusCenterY - cameraOffset.value.y) / cameraScale.floatValue
    val targetOffset = Offset(
        x = viewportWidth / 2f - worldX * cameraScale.floatValue,
        y = viewportHeight / 2f - worldY * cameraScale.floatValue
    )
    // The start is captured once, so every frame interpolates linearly from the same origin as
    // eased progress runs from 0 to 1.
    val startOffset = cameraOffset.value
    animate(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = tween(420, easing = FastOutSlowInEasing)
    ) { progress, _ ->
        cameraOffset.value = Offset(
            x = startOffset.x + (targetOffset.x - startOffset.x) * progress,
            y = startOffset.y + (targetOffset.y - startOffset.y) * progress
        )
    }
}
