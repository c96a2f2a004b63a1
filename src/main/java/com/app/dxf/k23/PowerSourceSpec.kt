package com.app.dxf.k23

// Источник питания стенда. Задаёт установившееся действующее напряжение.
// Если фазное напряжение не указано, берётся равным линейному.
// openCircuitVoltageV/sourceImpedanceOhm - необязательные параметры (по умолчанию 0).
data class PowerSourceSpec(
    val type: String,
    val lineVoltageV: Float,
    val phaseNeutralVoltageV: Float = lineVoltageV,
    val openCircuitVoltageV: Float = 0f,
    val sourceImpedanceOhm: Float = 0f
)
