/*
 * Places a device definition on the map by scaling local coordinates, rotating them about the
 * pivot and offsetting them by the position, and tests whether a world point is blocked. Obstacle
 * polygons go through toWorld, while control hitboxes and route gates go through transformedRect,
 * so all share one scale and rotation.
 */
package com.app.dxf.k23

import kotlin.math.cos
import kotlin.math.sin

/** 地图上的实际放置实例 */
data class DeviceInstance(
    val id: String,
    val definitionId: String,
    val position: Vec2,   // pivot point
    val scale: Float,
    val rotationDeg: Float,
    val initialState: String,
    val label: String?,
    val zIndex: Int,
    val ratedPowerW: Float? = null,
    val ratedVoltageV: Float? = null,
    val powerFactor: Float = 1.0f,
    val initialEnergyWh: Double = 0.0,
    val tripDelayMs: Long = 3000L,
    val tripCurrentA: Float? = null
) {
    fun obstacleAt(point: Vec2, definition: DeviceDefinition): Boolean {
        // Control hitboxes block regardless of route gates.
        if (definition.controls.any { transformedRect(it.hitbox).contains(point) }) return true
        return definition.obstacles.any { obstacle ->
            val worldPoly = obstacle.points.map { toWorld(it) }
            if (!pointInPolygon(point, expandPolygon(worldPoly, obstacle.padding * scale))) return@any false
            // A point inside a padded obstacle stays passable only when some route gate covers it.
            definition.routeGates.none { transformedRect(it.rect).contains(point) }
        }
    }

    fun toWorld(local: Vec2): Vec2 {
        val rad = Math.toRadians(rotationDeg.toDouble())
        val cos = cos(rad).toFloat()
        val sin = sin(rad).toFloat()
        val sx = local.x * scale
        val sy = local.y * scale
        // Example: scale 2, rotation 90°, local (1,0) maps to (position.x, position.y + 2).
        return Vec2(
            x = position.x + sx * cos - sy * sin,
            y = position.y + sx * sin + sy * cos
        )
    }

    fun transformedRect(rect: RectD): RectD {
        val corners = listOf(
            toWorld(Vec2(rect.left, rect.top)),
            toWorld(Vec2(rect.right, rect.top)),
            toWorld(Vec2(rect.right, rect.bottom)),
            toWorld(Vec2(rect.left, rect.bottom))
        )
        // Axis-aligned bounds of the rotated corners, so at 45° this covers more than the rotated
        // rectangle.
        return RectD(
            corners.minOf { it.x },
            corners.minOf { it.y },
            corners.maxOf { it.x },
            corners.maxOf { it.y }
        )
    }

    fun visualCenter(definition: DeviceDefinition): Vec2 =
        toWorld(Vec2(definition.baseWidth / 2f, definition.baseHeight / 2f))
}
