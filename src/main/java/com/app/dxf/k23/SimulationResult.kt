/*
 * Holds one read-only snapshot of a simulation outcome, pairing circuit-wide flags and totals with
 * per-wire and per-instance maps keyed by string ids.
 */
package com.app.dxf.k23

/**
 * As a data class it gets value equality and copy; the coil, transformer and per-instance fields
 * default to empty, so callers may omit them and readers get empty lookups, not null.
 */
data class SimulationResult(
    val energizedWireIds: Set<String>,
    val currentByWireA: Map<String, Float>,
    val instanceStates: Map<String, String>,
    val energizedLoadIds: Set<String>,
    val energizedCoilInstanceIds: Set<String> = emptySet(),
    val lampOn: Boolean,
    val motorRunning: Boolean,
    val motorDirection: Int,
    val activePowerW: Float,
    val currentA: Float,
    val shortCircuit: Boolean,
    val protectiveFault: Boolean,
    val currentByInstance: Map<String, Float> = emptyMap(),
    val measuredCurrentByInstance: Map<String, Float> = emptyMap(),
    val measuredPowerByInstance: Map<String, Float> = emptyMap(),
    val measuredVoltageByInstance: Map<String, Float> = emptyMap(),
    val openSecondaryTransformerIds: Set<String> = emptySet(),
    // Per-motor results.
    val motorRunningByInstance: Map<String, Boolean> = emptyMap(),
    val motorDirectionByInstance: Map<String, Int> = emptyMap()
)
