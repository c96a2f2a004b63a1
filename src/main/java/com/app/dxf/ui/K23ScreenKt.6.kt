@file:JvmName("K23ScreenKt")

package com.app.dxf.ui

import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.backfillInstanceRatings

// A wire resolves when it has at least two path points and both ends name an existing
// instance whose definition declares the referenced terminal.
private fun WireConnection.isResolvableIn(instancesById: Map<String, DeviceInstance>,
    definitions: Map<String, DeviceDefinition>): Boolean {
  fun resolvable(ref: TerminalRef): Boolean {
    val instance: DeviceInstance = instancesById[ref.instanceId] ?: return false
    val definition: DeviceDefinition = definitions[instance.definitionId] ?: return false
    if (definition.terminals.none { it.id == ref.terminalId }) return false
    return true
  }
  if (path.size < 2) return false
  return resolvable(from) && resolvable(to)
}

// Drops edits that no longer fit the scenario: instances with unknown definitions or
// duplicate ids, removals of instances the scenario lacks, and positions, states and
// wires that refer to missing instances or terminals.
private fun WireEditorSnapshot.sanitized(baseScenario: ScenarioDefinition,
    libraryDefinitions: Map<String, DeviceDefinition>): WireEditorSnapshot {
  // Map plus lets a library definition replace a scenario definition with the same id.
  val definitions = baseScenario.definitions + libraryDefinitions
  // Where added instances share an id, distinctBy keeps the first one.
  val knownAdded = addedInstances
      .filter { definitions.containsKey(it.definitionId) }
      .distinctBy { it.id }
  val backfilledAdded = backfillInstanceRatings(knownAdded, definitions)
  // associateBy keeps the last entry, so an added instance reusing a base id shadows the base one.
  val instancesById = (baseScenario.instances + backfilledAdded).associateBy { it.id }
  val baseInstanceIds = baseScenario.instances.map { it.id }.toSet()
  // Only base instances can be removed; ids of added instances are dropped here.
  val validRemovedIds = removedInstanceIds.filter { baseInstanceIds.contains(it) }.toSet()
  // Removed base instances still count as present, so their positions and states survive.
  val validPositions = instancePositions.filterKeys { instancesById.containsKey(it) }
  val validStates = states.filterKeys { instancesById.containsKey(it) }
  val validWires = wires.filter { it.isResolvableIn(instancesById, definitions) }
  return copy(
      wires = validWires,
      states = validStates,
      addedInstances = backfilledAdded,
      removedInstanceIds = validRemovedIds,
      instancePositions = validPositions
  )
}

private fun PersistedSceneState.toEditorSnapshot(): WireEditorSnapshot {
  // The two types list the same fields in different orders, so these positional arguments must
  // follow each constructor.
  return WireEditorSnapshot(wires, states, addedInstances, removedInstanceIds,
      instancePositions, nextWireId)
}

private fun WireEditorSnapshot.toPersistedScene(): PersistedSceneState {
  return PersistedSceneState(addedInstances, removedInstanceIds, instancePositions, states,
      wires, nextWireId)
}
