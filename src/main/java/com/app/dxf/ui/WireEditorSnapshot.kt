package com.app.dxf.ui

import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection

/**
 * Private, so only code in this file can create or read snapshots.
 */
private data class WireEditorSnapshot(
    val wires: List<WireConnection>,
    val states: Map<String, String>,
    val addedInstances: List<DeviceInstance>,
    val removedInstanceIds: Set<String>,
    val instancePositions: Map<String, Vec2>,
    val nextWireId: Int,
)
