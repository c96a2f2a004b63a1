/*
 * Immutable record of an obstacle outline as points plus padding.
 */
package com.app.dxf.k23

data class ObstacleDefinition(
    val id: String,
    val points: List<Vec2>,
    val padding: Float
)
