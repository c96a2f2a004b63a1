/*
 * Immutable record of a load: id, terminals, kind and optional ratings.
 */
package com.app.dxf.k23

data class LoadDefinition(
    val id: String,
    val terminals: List<String>,
    val kind: String,
    val ratedVoltageV: Float? = null,
    val ratedPowerW: Float? = null
)
