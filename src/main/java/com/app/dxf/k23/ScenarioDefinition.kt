/*
 * Describes a scenario: its board, its views, the power source and source terminals, and its
 * placed device instances. It resolves each instance through a map of definitions keyed by
 * definitionId. Terminal lookups find the first instance with a matching id, then a terminal with
 * a matching id in that instance's definition. The strict variants throw IllegalStateException at
 * the first missing step, while the OrNull variants return null.
 */
package com.app.dxf.k23

data class ScenarioDefinition(
    val id: String,
    val title: String,
    val board: RectD,
    val boardDefinition: BoardDefinition,
    val initialView: RectD,
    val sourceLive: TerminalRef,
    val sourceNeutral: TerminalRef?,
    val sourceProtective: TerminalRef?,
    val powerSource: PowerSourceDefinition,
    val instances: List<DeviceInstance>,
    val definitions: Map<String, DeviceDefinition>,
) {
    /**
     * error throws IllegalStateException when no definition has this id.
     */
    fun definitionFor(instance: DeviceInstance): DeviceDefinition =
        definitions[instance.definitionId] ?: error("Missing definition ${instance.definitionId}")

    fun definitionOrNull(instance: DeviceInstance): DeviceDefinition? = definitions[instance.definitionId]

    /**
     * Returns false for an instance with no definition instead of throwing.
     */
    fun isMotor(instance: DeviceInstance): Boolean {
        val def = definitionOrNull(instance) ?: return false
        if (def.electrical.model == "three_phase_motor") return true
        return def.electrical.loads.any { it.kind == "motor_winding" }
    }

    fun terminalDefinition(ref: TerminalRef): TerminalDefinition {
        val instance = checkNotNull(instances.firstOrNull { it.id == ref.instanceId })
        return checkNotNull(definitionFor(instance).terminals.firstOrNull { it.id == ref.terminalId })
    }

    fun terminalPosition(ref: TerminalRef): Vec2 {
        val instance = checkNotNull(instances.firstOrNull { it.id == ref.instanceId })
        val terminal = checkNotNull(definitionFor(instance).terminals.firstOrNull { it.id == ref.terminalId })
        // Converts the terminal's definition-relative position to world coordinates through the
        // instance.
        return instance.toWorld(terminal.position)
    }

    fun terminalPositionOrNull(ref: TerminalRef): Vec2? {
        val instance = instances.firstOrNull { it.id == ref.instanceId } ?: return null
        val definition = definitionOrNull(instance) ?: return null
        val terminal = definition.terminals.firstOrNull { it.id == ref.terminalId } ?: return null
        return instance.toWorld(terminal.position)
    }

    fun terminalRef(instanceId: String, terminalId: String): TerminalRef = TerminalRef(instanceId, terminalId)
}
