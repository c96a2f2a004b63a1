/*
 * Immutable record of one measured quantity and its display: unit, decimals, terminal groups,
 * ratio settings and an optional auxiliary reading with its own unit, precision and rectangle.
 */
package com.app.dxf.k23

data class MeasurementDefinition(
    val quantity: String,
    val unit: String,
    val connection: String = "",
    val decimals: Int = 2,
    val displayRect: RectD? = null,
    val primaryTerminals: List<String> = emptyList(),
    val secondaryTerminals: List<String> = emptyList(),
    val ratio: Float = 1f,
    val ratioPrimaryA: Float = 0f,
    val ratioSecondaryA: Float = 0f,
    val displayScale: Float = 1f,
    val auxQuantity: String = "",
    val auxUnit: String = "",
    val auxDecimals: Int = 3,
    val auxDisplayRect: RectD? = null
)
