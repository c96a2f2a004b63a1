/*
 * Pairs a terminal id and a direction string with a rectangle.
 */
package com.app.dxf.k23

data class RouteGateDefinition(
    val terminalId: String,
    val direction: String,
    val rect: RectD,
)
