/*
 * Immutable value pairing a centre point, radius and role string.
 */
package com.app.dxf.ui

import com.app.dxf.k23.Vec2

data class PreviewTerminal(val center: Vec2, val radius: Float, val role: String)
