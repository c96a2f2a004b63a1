/*
 * Immutable 2D float vector whose operators return new values, e.g. (1,2)+(3,4)=(4,6) and
 * (1,2)*2=(2,4).
 */
package com.app.dxf.k23

data class Vec2(val x: Float, val y: Float) {
    operator fun plus(other: Vec2) = Vec2(x + other.x, y + other.y)
    operator fun minus(other: Vec2) = Vec2(x - other.x, y - other.y)
    operator fun times(value: Float) = Vec2(x * value, y * value)
}
