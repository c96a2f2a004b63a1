package com.app.dxf.ui

// Stroke widths and endpoint radii used when drawing wires on screen
internal object WireScreenMetrics {
    const val endpointRadius = 5.3f
    const val stroke = 5.3f
    /**
     * Each shadow value exceeds its main value: radius by 1.8, stroke by 3.0.
     */
    const val endpointShadowRadius = 7.1f
    const val shadowStroke = 8.3f
}
