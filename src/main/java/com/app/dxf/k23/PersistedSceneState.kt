/*
 * Holds the saveable scene edits: added and removed instances, per-id positions and states, wires,
 * and the next wire id.
 */
package com.app.dxf.k23

data class PersistedSceneState(
    val addedInstances: List<DeviceInstance>,
    val removedInstanceIds: Set<String>,
    val instancePositions: Map<String, Vec2>,
    val states: Map<String, String>,
    val wires: List<WireConnection>,
    val nextWireId: Int
)
