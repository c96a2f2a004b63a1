/*
 * A wire between two terminal references, with path holding its points.
 */
package com.app.dxf.k23

data class WireConnection(
    val id: String,
    val from: TerminalRef,
    val to: TerminalRef,
    val path: List<Vec2>
)
