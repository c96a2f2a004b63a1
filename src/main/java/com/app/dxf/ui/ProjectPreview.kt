/*
 * Bundles the devices, terminals and wires shown in a preview with their RectD bounds and counts
 * that default to zero when omitted.
 */
package com.app.dxf.ui

import com.app.dxf.k23.RectD

data class ProjectPreview(
    val devices: List<PreviewDevice>,
    val terminals: List<PreviewTerminal>,
    val wires: List<PreviewWire>,
    val bounds: RectD,
    val instanceCount: Int = 0,
    val connectedTerminals: Int = 0,
    val totalTerminals: Int = 0,
)
