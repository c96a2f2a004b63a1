/*
 * Pairs a key with the list of 2D points it refers to.
 */
package com.app.dxf.ui

import com.app.dxf.k23.Vec2

data class TeachingFocus(val key: String, val points: List<Vec2>)
