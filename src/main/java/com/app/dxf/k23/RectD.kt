/*
 * Axis-aligned rectangle whose contains check counts points lying exactly on an edge as inside.
 */
package com.app.dxf.k23

data class RectD(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    operator fun contains(point: Vec2): Boolean =
        point.x >= left && point.x <= right && point.y >= top && point.y <= bottom
}
