package com.app.dxf.k23

/** 设备定义的电气模型参数 */
data class ElectricalDefinition(
    val model: String,
    val poles: List<PoleDefinition>,
    val loads: List<LoadDefinition>,
    val loadBetween: Pair<String, String>?,
    val phaseTerminals: List<String> = emptyList(),
    val defaultPowerW: Float? = null,
    val defaultVoltageV: Float? = null,
    val defaultPowerFactor: Float = 1f,
    val stateMap: Map<String, String> = emptyMap(),
    val stateFrom: String? = null
)
