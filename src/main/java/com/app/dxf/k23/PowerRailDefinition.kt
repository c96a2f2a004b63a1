/*
 * Describes one supply rail: its terminal, its phase angle in degrees, and whether it is neutral.
 */
package com.app.dxf.k23

data class PowerRailDefinition(
    val name: String,
    val terminal: TerminalRef,
    val phaseAngleDeg: Float,
    val neutral: Boolean = false
)
