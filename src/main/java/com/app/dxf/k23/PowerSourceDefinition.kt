/*
 * Describes a power source as its rails plus line and phase-neutral voltages; open-circuit voltage
 * and source impedance default to 0.
 */
package com.app.dxf.k23

data class PowerSourceDefinition(
    val type: String,
    val rails: List<PowerRailDefinition>,
    val lineVoltageV: Float,
    val phaseNeutralVoltageV: Float,
    val openCircuitVoltageV: Float = 0f,
    val sourceImpedanceOhm: Float = 0f
)
