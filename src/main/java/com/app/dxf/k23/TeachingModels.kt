/*
 * Evaluates a teaching check against a SimulationResult by looking up the instance in the
 * per-instance map that matches the check's kind, and supplies the hint text to show when that
 * check fails.
 */
package com.app.dxf.k23

fun TeachingCheck.isSatisfied(simulation: SimulationResult): Boolean = when (this) {
    is TeachingCheck.Measurement -> {
        // Absent readings and quantities other than current or voltage read as 0, so a range that
        // includes 0 (for example min 0) passes even for an instrument with no reading.
        val reading = when (quantity) {
            "current" -> simulation.measuredCurrentByInstance[instanceId] ?: 0f
            "voltage" -> simulation.measuredVoltageByInstance[instanceId] ?: 0f
            else -> 0f
        }
        reading in min..max
    }
    is TeachingCheck.LampOn -> {
        val current = simulation.currentByInstance[instanceId] ?: 0f
        // The 0.001 threshold means a current of 0.0005 counts as unlit, and an instance missing
        // from the map also reads 0 and counts as unlit.
        if (this.on) current > 1.0e-3f else current <= 1.0e-3f
    }
    is TeachingCheck.MotorRunning ->
        (simulation.motorRunningByInstance[instanceId] ?: false) == expected
    is TeachingCheck.MotorDirection ->
        (simulation.motorDirectionByInstance[instanceId] ?: 0) == expected
    is TeachingCheck.StateIs -> simulation.instanceStates[instanceId] == state
}

/**
 * Any Measurement quantity other than "current" gets the voltage hint.
 */
fun TeachingCheck.failureHint(): String = when (this) {
    is TeachingCheck.Measurement -> when (quantity) {
        "current" -> "仪表应有电流读数（$instanceId）"
        else -> "仪表应有电压读数（$instanceId）"
    }
    is TeachingCheck.LampOn -> if (on) "灯应该点亮" else "灯应该熄灭"
    is TeachingCheck.MotorRunning -> if (expected) "电动机应该运转起来" else "电动机应该停下来"
    is TeachingCheck.MotorDirection ->
        if (expected > 0) "电动机应该正转（先停稳再重新启动）"
        else "电动机应该反转（先停稳再重新启动）"
    is TeachingCheck.StateIs -> "元件状态不对，应为「$state」"
}
