package com.app.dxf.ui

import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection

/**
 * Internal, so only this module can create or read snapshots.
 */
internal data class WireEditorSnapshot(
    val wires: List<WireConnection>,
    val states: Map<String, String>,
    val addedInstances: List<DeviceInstance>,
    val removedInstanceIds: Set<String>,
    val instancePositions: Map<String, Vec2>,
    val nextWireId: Int,
)
