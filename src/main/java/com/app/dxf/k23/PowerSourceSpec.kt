package com.app.dxf.k23

// The board's power source. It sets the steady RMS voltage.
// When no phase voltage is given, it equals the line voltage.
// openCircuitVoltageV/sourceImpedanceOhm are optional (0 by default).
data class PowerSourceSpec(
    val type: String,
    val lineVoltageV: Float,
    val phaseNeutralVoltageV: Float = lineVoltageV,
    val openCircuitVoltageV: Float = 0f,
    val sourceImpedanceOhm: Float = 0f
)
