/*
 * One terminal in a definition's terminals list; resolveMissing matches its id against
 * TerminalRef.terminalId.
 */
package com.app.dxf.k23

data class TerminalDefinition(
    val id: String,
    val label: String,
    val role: String,
    val position: Vec2,
    val visualRadius: Float,
    val touchRadius: Float,
    val approachDirection: String,
    val maxWires: Int,
    val image: String? = null
)
