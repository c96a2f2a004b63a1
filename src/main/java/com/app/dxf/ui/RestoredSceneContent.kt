/*
 * Bundles scene-restore data as read-only values: instances to add, instance ids to remove,
 * positions keyed by id, and wires.
 */
package com.app.dxf.ui

import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection

internal data class RestoredSceneContent(
    val addedInstances: List<DeviceInstance>,
    val removedInstanceIds: Set<String>,
    val instancePositions: Map<String, Vec2>,
    val wires: List<WireConnection>
)
