package com.app.dxf.k23

/**
 * Board geometry in pixels: overall size, cell size and grid dimensions.
 */
data class BoardDefinition(
    val widthPx: Float,
    val heightPx: Float,
    val cellWidthPx: Float,
    val cellHeightPx: Float,
    val columns: Int,
    val rows: Int,
)
