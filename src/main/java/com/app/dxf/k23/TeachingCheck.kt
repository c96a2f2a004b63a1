package com.app.dxf.k23

/**
 * One observable expectation that is checked against a simulation result.
 */
sealed interface TeachingCheck {
    /** Reading of an instrument must be inside [min, max]. */
    data class Measurement(
        val instanceId: String,
        val quantity: String,
        val min: Float,
        val max: Float
    ) : TeachingCheck

    /** A lamp must be (un)lit: current above 0.001 when [on], at most 0.001 otherwise. */
    data class LampOn(val instanceId: String, val on: Boolean) : TeachingCheck

    /** A motor must be (not) running. */
    data class MotorRunning(val instanceId: String, val expected: Boolean) : TeachingCheck

    /** A motor's spin direction must equal [expected] (positive is forward). */
    data class MotorDirection(val instanceId: String, val expected: Int) : TeachingCheck

    /** A component must be in an exact state. */
    data class StateIs(val instanceId: String, val state: String) : TeachingCheck
}
