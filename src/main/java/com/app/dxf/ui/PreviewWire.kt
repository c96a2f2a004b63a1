/*
 * Holds one preview wire: its Vec2 points, a current value and whether it is energized.
 */
package com.app.dxf.ui

import com.app.dxf.k23.Vec2

data class PreviewWire(
    val points: List<Vec2>,
    val currentA: Float,
    val energized: Boolean,
)
