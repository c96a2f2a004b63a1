/*
 * Steady-state evaluation of a wired control circuit: wires and closed switch poles form a
 * ConductiveGraph, and a device load counts as energized when its two terminals reach power rails
 * with a positive voltage between them. evaluate first settles contactor closure by rebuilding the
 * graph and re-checking which coils are powered. It then refines load currents against the source
 * impedance and derives wire currents, short and earth faults, motor running and rotation, the
 * next device states and the meter readings. The object keeps no state between calls; every graph
 * is rebuilt from the wires, the given instance states and the current contactor map.
 */
package com.app.dxf.k23

import kotlin.math.abs
import kotlin.math.sqrt

object CircuitSimulator {

    /**
     * One energized load: the rail pair that gives it the highest voltage, plus the current and
     * power estimated at that voltage. evaluate reads railA and railB again to trace the wire
     * paths that feed the load.
     */
    data class ActiveLoad(
        val instance: DeviceInstance,
        val definition: LoadDefinition,
        val railA: PowerRailDefinition,
        val railB: PowerRailDefinition,
        val voltageV: Float,
        val currentA: Float,
        val powerW: Float
    )

    /**
     * Runs the whole evaluation; the returned instanceStates map is a new map, and the
     * instanceStates argument is only read. With assumeContactorsOpen every contactor starts open,
     * forced ones included, but forced contactors are closed again on the first settling pass.
     * Instances in openContactInstanceIds add no pole edges at all.
     */
    fun evaluate(
        scenario: ScenarioDefinition,
        wires: List<WireConnection>,
        instanceStates: Map<String, String>,
        forcedClosedContactorIds: Set<String> = emptySet(),
        assumeContactorsOpen: Boolean = false,
        openContactInstanceIds: Set<String> = emptySet()
    ): SimulationResult {
        // A tripped thermal overload relay cancels every forced contactor closure
        val anyTripped = scenario.instances.any { instance ->
            val def = scenario.definitionFor(instance)
            // An instance with no stored state is judged by its initialState; it trips the check
            // only when that state equals the definition's tripped state name.
            def.electrical.model == "thermal_overload_relay" &&
                (instanceStates[instance.id] ?: instance.initialState) == def.stateFor("tripped", "tripped")
        }
        val actualForced = if (anyTripped) emptySet<String>() else forcedClosedContactorIds

        val contactors = scenario.instances.filter { instance ->
            scenario.definitionFor(instance).electrical.model == "contactor"
        }

        /**
         * Initial guess for the settling loop: closed when forced, or when the stored state
         * already equals the definition's energized state name.
         */
        var contactorClosed = contactors.associate { instance ->
            val def = scenario.definitionFor(instance)
            instance.id to (
                if (assumeContactorsOpen) false
                else instance.id in actualForced || instanceStates[instance.id] == def.stateFor("energized", "closed")
            )
        }

        // fixed-point iteration: coil must be energized to pull contactor closed
        repeat(12) {
            // Each pass rebuilds the graph from the previous guess, so a coil whose supply runs
            // through its own contactor's auxiliary pole stays held in. Once the map stops
            // changing, later passes reproduce it unchanged.
            val graph = buildGraph(scenario, wires, instanceStates, contactorClosed, actualForced, openContactInstanceIds)
            val activeCoils = findActiveLoads(scenario, graph).filter { it.definition.kind == "coil" }
            // A contactor is closed when it is forced, or when a load of kind coil on that same
            // instance has a powered rail pair.
            val next = contactors.associate { instance ->
                instance.id to (instance.id in actualForced || activeCoils.any { it.instance.id == instance.id })
            }
            if (next == contactorClosed) return@repeat
            contactorClosed = next
        }

        /**
         * Built from the settled contactor map; every later step reads this one graph.
         */
        var graph = buildGraph(scenario, wires, instanceStates, contactorClosed, actualForced, openContactInstanceIds)
        var activeLoads = findActiveLoads(scenario, graph)

        // voltage sag: re-evaluate the loads with the largest current drawn from the source
        repeat(4) {
            val loadCurrentA = activeLoads.maxOfOrNull { it.currentA } ?: 0f
            val nextLoads = findActiveLoads(scenario, graph, loadCurrentA = loadCurrentA)
            val nextCurrent = nextLoads.maxOfOrNull { it.currentA } ?: 0f
            if (abs(nextCurrent - loadCurrentA) <= 0.01f) {
                activeLoads = nextLoads
                return@repeat
            }
            activeLoads = nextLoads
        }

        /**
         * Only rail pairs with a positive stated voltage count, so linking two neutral rails is
         * not a short.
         */
        val shortCircuitActive = hasDirectSourceShort(scenario, graph)
        /**
         * The source protective terminal, if any, and every terminal whose role is
         * protective_earth on any instance with a known definition.
         */
        val protectedTerminals = linkedSetOf<TerminalRef>().also { output ->
            scenario.sourceProtective?.let(output::add)
            scenario.instances.forEach { instance ->
                scenario.definitionOrNull(instance)?.terminals
                    ?.filter { it.role == "protective_earth" }
                    ?.forEach { terminal -> output += TerminalRef(instance.id, terminal.id) }
            }
        }
        /**
         * Fault when any line rail (not neutral) conducts to one of those terminals, through wires
         * or closed poles.
         */
        val faultActive = protectedTerminals.any { terminal ->
            scenario.powerSource.rails.any { rail ->
                !rail.neutral && graph.connected(rail.terminal.key, terminal.key)
            }
        }

        /**
         * Wires reachable from a line rail, whether or not any load draws current through them.
         */
        val liveWireIds = scenario.powerSource.rails
            .filter { !it.neutral }
            .flatMap { graph.reachableWireIds(it.terminal.key) }
            .toSet()

        // Each wire carries the largest current of any load whose supply path runs through it
        val wireCurrents = mutableMapOf<String, Float>()
        /**
         * Wires are taken from the rail-to-terminal paths on both sides of the load. Currents are
         * not summed: loads of 2 A and 5 A on a shared wire give it 5 A.
         */
        activeLoads.forEach { load ->
            val pathA = graph.findWirePath(load.railA.terminal.key, instanceTerminal(load, 0).key)
            val pathB = graph.findWirePath(load.railB.terminal.key, instanceTerminal(load, 1).key)
            (pathA.orEmpty() + pathB.orEmpty()).forEach { wireId ->
                wireCurrents[wireId] = maxOf(wireCurrents[wireId] ?: 0f, load.currentA)
            }
        }

        val maxLoadCurrentA = activeLoads.maxOfOrNull { it.currentA } ?: 0f

        /**
         * Motors are instances with motor_winding loads or the three_phase_motor model. A
         * three_phase_motor with fewer than three winding loads can never be marked running.
         */
        val motorInstances = scenario.instances.filter { instance ->
            val def = scenario.definitionFor(instance)
            def.electrical.loads.any { it.kind == "motor_winding" } || def.electrical.model == "three_phase_motor"
        }
        /**
         * Running needs at least three windings, every one of them energized, and no direct source
         * short. Two of three windings powered gives false.
         */
        val motorRunningByInstance = motorInstances.associate { instance ->
            val def = scenario.definitionFor(instance)
            val windingCount = def.electrical.loads.count { it.kind == "motor_winding" }
            val activeWindingCount = activeLoads.count {
                it.instance.id == instance.id && it.definition.kind == "motor_winding"
            }
            // No short: don't start motor if source itself is short-circuited
            instance.id to (
                windingCount >= 3 &&
                activeWindingCount == windingCount &&
                !shortCircuitActive
            )
        }
        /**
         * Direction is computed only for running motors; a stopped motor reports 0.
         */
        val motorDirectionByInstance = motorInstances.associate { instance ->
            instance.id to (
                if (motorRunningByInstance[instance.id] == true)
                    resolveMotorDirection(scenario, graph, instance, scenario.definitionFor(instance))
                else 0
            )
        }
        val anyMotorRunning = motorRunningByInstance.values.any { it }
        /**
         * associate keeps instance order, so the first running motor with a nonzero direction
         * decides the overall value.
         */
        val motorDirection = motorDirectionByInstance.values.firstOrNull { it != 0 } ?: 0

        /**
         * Writes happen in order, and a later write wins: an instance that is both a contactor and
         * a motor, or both energized-state and a motor, ends with its motor state.
         */
        val nextInstanceStates = instanceStates.toMutableMap().apply {
            contactors.forEach { instance ->
                val def = scenario.definitionFor(instance)
                this[instance.id] = if (contactorClosed[instance.id] == true) {
                    def.stateFor("energized", "closed")
                } else {
                    def.stateFor("deEnergized", "open")
                }
            }
            // Devices driven by their energized state (lamps and similar) are on when any of their
            // loads is active; otherwise the definition's stateMap, or the fallback names, decide.
            scenario.instances
                .filter { scenario.definitionFor(it).electrical.stateFrom == "energized" }
                .forEach { instance ->
                    val def = scenario.definitionFor(instance)
                    this[instance.id] = if (activeLoads.any { it.instance.id == instance.id }) {
                        def.electrical.stateMap["energized"] ?: "on"
                    } else {
                        def.electrical.stateMap["deEnergized"] ?: "off"
                    }
                }
            motorInstances.forEach { instance ->
                val def = scenario.definitionFor(instance)
                this[instance.id] = if (motorRunningByInstance[instance.id] == true) {
                    def.electrical.stateMap["energized"] ?: "running"
                } else {
                    def.electrical.stateMap["deEnergized"] ?: "stopped"
                }
            }
        }

        val runningMotors = motorInstances.filter { motorRunningByInstance[it.id] == true }
        /**
         * Running motors add the instance rated power rather than their winding powers, which
         * keeps the windings from being counted again. Coils and all other non-winding loads add
         * their computed current times voltage.
         */
        val totalPowerW = runningMotors.sumOf { (it.ratedPowerW ?: 0f).toDouble() }.toFloat() +
            activeLoads.filter { it.definition.kind != "motor_winding" }.sumOf { it.powerW.toDouble() }.toFloat()

        val voltageReadings = mutableMapOf<String, Float>()

        scenario.instances.forEach { instance ->
            val def = scenario.definitionFor(instance)
            val measurement = def.measurement ?: return@forEach
            if (measurement.quantity == "voltage") {
                // The voltmeter reading is the voltage of the first active load on that same
                // instance, or 0 when none is active.
                voltageReadings[instance.id] = activeLoads.firstOrNull { it.instance.id == instance.id }?.voltageV ?: 0f
            }
        }

        val currentReadings = mutableMapOf<String, Float>()
        // Secondary current of each current transformer, used by the meters wired to it
        val ctSecondaryCurrents = mutableMapOf<String, Float>()
        val openSecondaryCtIds = mutableSetOf<String>()
        /**
         * Current transformers are done first, because the current meters in the next loop read
         * these secondary values.
         */
        scenario.instances.forEach { instance ->
            val def = scenario.definitionFor(instance)
            val measurement = def.measurement ?: return@forEach
            if (def.electrical.model == "current_transformer") {
                // With no primary terminals listed, the two ends of the first pole are used; with
                // no poles either, the primary current is 0.
                val primaryTerminals = measurement.primaryTerminals.ifEmpty {
                    def.electrical.poles.firstOrNull()?.let { listOf(it.from, it.to) }.orEmpty()
                }
                val primaryA = primaryTerminals.maxOfOrNull { maxWireCurrent(TerminalRef(instance.id, it), wires, wireCurrents) ?: 0f } ?: 0f
                val secondary = measurement.secondaryTerminals
                // The secondary counts as closed only when its first two terminals conduct to each
                // other through the graph, for example through a meter wired across them.
                val secondaryClosed = secondary.size >= 2 && graph.connected(
                    TerminalRef(instance.id, secondary[0]).key,
                    TerminalRef(instance.id, secondary[1]).key
                )
                // A ratio of zero or less falls back to 1. With 100 A on the primary and a ratio
                // of 20, the secondary carries 5 A.
                val ratio = measurement.ratio.takeIf { it > 0f } ?: 1f
                ctSecondaryCurrents[instance.id] = if (secondaryClosed) primaryA / ratio else 0f
                // An open secondary is flagged only while more than 0.01 A flows in the primary.
                if (!secondaryClosed && primaryA > 0.01f) openSecondaryCtIds += instance.id
            }
        }

        /**
         * A current meter reads through a transformer when the meter's first two terminals connect
         * to that transformer's two secondary terminals, in either order; the first such
         * transformer in instance order is used.
         */
        scenario.instances.forEach { instance ->
            val def = scenario.definitionFor(instance)
            val measurement = def.measurement ?: return@forEach
            if (measurement.quantity != "current") return@forEach
            val instanceRefs = def.terminals.map { TerminalRef(instance.id, it.id) }
            val sourceCt = scenario.instances.firstOrNull { candidate ->
                val candidateDef = scenario.definitionFor(candidate)
                if (candidateDef.electrical.model != "current_transformer") return@firstOrNull false
                val secondary = candidateDef.measurement?.secondaryTerminals.orEmpty()
                if (secondary.size < 2 || instanceRefs.size < 2) return@firstOrNull false
                val secondaryKeyA = TerminalRef(candidate.id, secondary[0]).key
                val secondaryKeyB = TerminalRef(candidate.id, secondary[1]).key
                (graph.connected(secondaryKeyA, instanceRefs[0].key) && graph.connected(secondaryKeyB, instanceRefs[1].key)) ||
                    (graph.connected(secondaryKeyA, instanceRefs[1].key) && graph.connected(secondaryKeyB, instanceRefs[0].key))
            }
            // The reading is the source value times displayScale, with 1 used for a scale of zero
            // or less. A 5 A secondary with a scale of 20 reads 100; with no transformer the meter
            // shows the largest wire current at its own terminals.
            currentReadings[instance.id] = if (sourceCt != null) {
                (ctSecondaryCurrents[sourceCt.id] ?: 0f) * (measurement.displayScale.takeIf { it > 0f } ?: 1f)
            } else {
                (def.terminals.maxOfOrNull { terminal ->
                    maxWireCurrent(TerminalRef(instance.id, terminal.id), wires, wireCurrents) ?: 0f
                } ?: 0f) * (measurement.displayScale.takeIf { it > 0f } ?: 1f)
            }
        }

        // Largest wire current at any terminal of each instance
        val instanceCurrents = scenario.instances.associate { instance ->
            val def = scenario.definitionFor(instance)
            // A terminal with no wire gives null from maxWireCurrent, which is treated as 0 here.
            instance.id to (def.terminals.maxOfOrNull { terminal ->
                maxWireCurrent(TerminalRef(instance.id, terminal.id), wires, wireCurrents) ?: 0f
            } ?: 0f)
        }

        val powerReadings = mutableMapOf<String, Float>()
        /**
         * Energy meters overwrite any current reading given above with their own terminal current.
         */
        scenario.instances.forEach { instance ->
            val def = scenario.definitionFor(instance)
            if (def.measurement?.quantity != "energy") return@forEach
            val energyCurrentA = instanceCurrents[instance.id] ?: 0f
            val lineRails = def.terminals
                .filter { it.role.equals("line", ignoreCase = true) }
                .flatMap { terminal ->
                    graph.reachableRails(TerminalRef(instance.id, terminal.id).key, scenario.powerSource.rails)
                }
            val neutralRails = def.terminals
                .filter { it.role.equals("neutral", ignoreCase = true) }
                .flatMap { terminal ->
                    graph.reachableRails(TerminalRef(instance.id, terminal.id).key, scenario.powerSource.rails)
                }
            // The voltage is the highest over every pair of a line-reachable rail and a
            // neutral-reachable rail, sagged by the meter's own current. A meter whose neutral
            // terminals reach no rail gets 0 V and so 0 W.
            val measuredVoltageV = lineRails
                .flatMap { line -> neutralRails.map { neutral -> voltageBetween(line, neutral, scenario.powerSource, energyCurrentA) } }
                .maxOrNull() ?: 0f
            currentReadings[instance.id] = energyCurrentA
            powerReadings[instance.id] = measuredVoltageV * energyCurrentA
        }

        /**
         * Union of wires reachable from a line rail and wires that carry load current.
         */
        val energized = liveWireIds + wireCurrents.keys
        val energizedLamps = scenario.instances
            .filter { instance ->
                val def = scenario.definitionFor(instance)
                if (def.electrical.stateFrom != "energized") return@filter false
                activeLoads.any { it.instance.id == instance.id }
            }
        val anyLampOn = energizedLamps.isNotEmpty()

        return SimulationResult(
            energizedWireIds = energized,
            currentByWireA = wireCurrents,
            instanceStates = nextInstanceStates,
            energizedLoadIds = activeLoads.map { it.definition.id }.toSet(),
            energizedCoilInstanceIds = activeLoads.filter { it.definition.kind == "coil" }.map { it.instance.id }.toSet(),
            lampOn = anyLampOn,
            motorRunning = anyMotorRunning,
            motorDirection = motorDirection,
            activePowerW = totalPowerW,
            currentA = maxLoadCurrentA,
            shortCircuit = shortCircuitActive,
            protectiveFault = faultActive,
            currentByInstance = instanceCurrents,
            measuredCurrentByInstance = currentReadings,
            measuredPowerByInstance = powerReadings,
            measuredVoltageByInstance = voltageReadings,
            openSecondaryTransformerIds = openSecondaryCtIds,
            motorRunningByInstance = motorRunningByInstance,
            motorDirectionByInstance = motorDirectionByInstance
        )
    }

    /**
     * Returns null only when no wire ends at the terminal; otherwise the largest current among
     * those wires, with a wire absent from the map counted as 0.
     */
    private fun maxWireCurrent(ref: TerminalRef, wires: List<WireConnection>, currents: Map<String, Float>): Float? =
        wires.filter { it.from == ref || it.to == ref }.maxOfOrNull { currents[it.id] ?: 0f }

    /**
     * Wire edges carry their wire id, while pole edges carry null, so the graph can tell wires
     * from internal contacts.
     */
    private fun buildGraph(
        scenario: ScenarioDefinition,
        wires: List<WireConnection>,
        instanceStates: Map<String, String>,
        contactorClosed: Map<String, Boolean>,
        forcedClosedContactorIds: Set<String> = emptySet(),
        openContactInstanceIds: Set<String> = emptySet()
    ): ConductiveGraph {
        val graph = ConductiveGraph()
        wires.forEach { wire ->
            graph.addEdge(wire.from.key, wire.to.key, wire.id)
        }
        scenario.instances.forEach { instance ->
            val def = scenario.definitionFor(instance)
            val state = instanceStates[instance.id] ?: instance.initialState
            // An instance listed here adds no pole edges at all, whatever its state or coil.
            if (instance.id in openContactInstanceIds) return@forEach
            // A coilEnergized pole follows the contactor map, except that auxiliary poles of a
            // forced contactor stay open, so forcing does not also close the hold-in contacts. A
            // coilDeEnergized pole is normally closed. Poles with no closedWhen follow the
            // instance state, and any other value stays open.
            def.electrical.poles.forEach { pole ->
                val closed = when (pole.closedWhen) {
                    "coilEnergized" -> contactorClosed[instance.id] == true &&
                        !(instance.id in forcedClosedContactorIds && pole.kind.equals("aux", ignoreCase = true))
                    "coilDeEnergized" -> contactorClosed[instance.id] != true
                    null, "" -> state in pole.closedStates
                    else -> false
                }
                if (closed) {
                    graph.addEdge(
                        TerminalRef(instance.id, pole.from).key,
                        TerminalRef(instance.id, pole.to).key,
                        null
                    )
                }
            }
        }
        return graph
    }

    /**
     * Checks each unordered pair of rails once. A pair with a positive stated voltage that
     * conducts directly counts as a short, even when no load sits between them.
     */
    private fun hasDirectSourceShort(scenario: ScenarioDefinition, graph: ConductiveGraph): Boolean {
        val rails = scenario.powerSource.rails
        for (i in rails.indices) {
            for (j in i + 1 until rails.size) {
                if (voltageBetween(rails[i], rails[j], scenario.powerSource, 0f) <= 0f) continue
                if (graph.connected(rails[i].terminal.key, rails[j].terminal.key)) return true
            }
        }
        return false
    }

    /**
     * A load with fewer than two terminals is skipped. So is a load whose ends reach no rail pair
     * with positive voltage, for example when both ends reach the same line rail.
     */
    private fun findActiveLoads(
        scenario: ScenarioDefinition,
        graph: ConductiveGraph,
        loadCurrentA: Float = 0f
    ): List<ActiveLoad> {
        val output = mutableListOf<ActiveLoad>()
        scenario.instances.forEach { instance ->
            val def = scenario.definitionFor(instance)
            def.electrical.loads.forEach { load ->
                if (load.terminals.size < 2) return@forEach
                val refA = TerminalRef(instance.id, load.terminals[0])
                val refB = TerminalRef(instance.id, load.terminals[1])
                val rails = scenario.powerSource.rails
                val railsA = graph.reachableRails(refA.key, rails)
                val railsB = graph.reachableRails(refB.key, rails)
                // Consider all rail pairs between the two terminal ends
                val pairs = railsA.flatMap { railA ->
                    railsB.mapNotNull { railB ->
                        val voltage = voltageBetween(railA, railB, scenario.powerSource, loadCurrentA)
                        if (voltage > 0f) RailPair(railA, railB, voltage) else null
                    }
                }
                // Picks the pair with the highest voltage, so line-to-line wins over
                // phase-to-neutral; on a tie the first pair found is kept.
                val best = pairs.maxByOrNull { it.voltage } ?: return@forEach
                val voltage = best.voltage
                val current = estimateCurrent(instance, load, voltage)
                output += ActiveLoad(
                    instance = instance,
                    definition = load,
                    railA = best.railA,
                    railB = best.railB,
                    voltageV = voltage,
                    currentA = current,
                    powerW = current * voltage
                )
            }
        }
        return output
    }

    /**
     * Rail pair with the voltage between them, used to rank the candidate supplies of a load.
     */
    private data class RailPair(val railA: PowerRailDefinition, val railB: PowerRailDefinition, val voltage: Float)

    private fun voltageBetween(
        a: PowerRailDefinition,
        b: PowerRailDefinition,
        source: PowerSourceDefinition,
        loadCurrentA: Float
    ): Float {
        /**
         * Two rails on the same terminal, or two neutral rails, have no voltage between them.
         */
        if (a.terminal == b.terminal) return 0f
        if (a.neutral && b.neutral) return 0f
        val statedVoltage = if (!a.neutral && !b.neutral) {
            // both are line rails (different phases): line-to-line
            source.lineVoltageV
        } else {
            // at least one is neutral: use phase-to-neutral
            source.phaseNeutralVoltageV
        }
        /**
         * Without a positive open-circuit voltage the scale factor is 1, so the stated voltages
         * are used as they are.
         */
        val baseVoltage = source.openCircuitVoltageV.takeIf { it > 0f } ?: source.lineVoltageV
        val scaledVoltage = statedVoltage * (if (source.lineVoltageV > 0f) baseVoltage / source.lineVoltageV else 1f)
        val impedance = source.sourceImpedanceOhm.takeIf { it > 0f } ?: 0f
        /**
         * The drop can push the value below zero; coerceAtLeast keeps it at 0, and findActiveLoads
         * then drops that rail pair.
         */
        return (scaledVoltage - (loadCurrentA * impedance)).coerceAtLeast(0f)
    }

    /**
     * voltageV is always positive when called from findActiveLoads. A power factor of zero or less
     * counts as 1.
     */
    private fun estimateCurrent(instance: DeviceInstance, load: LoadDefinition, voltageV: Float): Float {
        val powerFactor = (instance.powerFactor.takeIf { it > 0f } ?: 1f)
        return when (load.kind) {
            "motor_winding" -> {
                val ratedPowerW = instance.ratedPowerW ?: load.ratedPowerW ?: 0f
                if (ratedPowerW <= 0f || voltageV <= 0f) 0f
                else ratedPowerW / (sqrt(3f) * voltageV * powerFactor)
            }

            "coil" -> {
                // Coil power ignores the instance rating and defaults to 8 W. The result is
                // clamped to 0.02–5 A, so 8 W at 230 V gives about 0.035 A.
                val ratedPowerW = load.ratedPowerW ?: 8f
                (ratedPowerW / voltageV).coerceIn(0.02f, 5f)
            }

            else -> {
                // Single-phase: 60 W at 230 V with power factor 1 gives about 0.26 A; with no
                // rating the load draws nothing.
                val ratedPowerW = instance.ratedPowerW ?: load.ratedPowerW ?: 0f
                if (ratedPowerW <= 0f || voltageV <= 0f) 0f
                else ratedPowerW / (voltageV * powerFactor)
            }
        }
    }

    /**
     * Only called for active loads, which always have at least two terminals, so index 0 or 1 is
     * in range.
     */
    private fun instanceTerminal(load: ActiveLoad, index: Int): TerminalRef =
        TerminalRef(load.instance.id, load.definition.terminals[index])

    /**
     * Returns 1 or -1 for the two phase sequences and 0 when fewer than three windings reach a
     * line rail or the sequence is ambiguous. Angles are read from each winding terminal's first
     * reachable line rail, in phaseTerminals order or else in terminal order.
     */
    private fun resolveMotorDirection(
        scenario: ScenarioDefinition,
        graph: ConductiveGraph,
        motor: DeviceInstance,
        definition: DeviceDefinition
    ): Int {
        val windingOrder = definition.electrical.phaseTerminals.ifEmpty {
            definition.terminals.map { it.id }
        }
        val windingAngles = windingOrder.mapNotNull { terminalId ->
            val rails = graph.reachableRails(TerminalRef(motor.id, terminalId).key, scenario.powerSource.rails)
            rails.firstOrNull { !it.neutral }?.phaseAngleDeg
        }
        if (windingAngles.size < 3) return 0
        // Uses the first three angles only. For 0°, 120°, 240° each step normalizes to +120,
        // giving a total of 360 and so -1. The order 0°, 240°, 120° gives three steps of -120 and
        // so 1. For 0°, 0°, 120° the total is 0, which means no direction.
        val deltas = (0..2).map { i ->
            normalizeAngle(windingAngles[(i + 1) % 3] - windingAngles[i])
        }
        val total = deltas.sum()
        return when {
            total < -1f -> 1
            total > 1f -> -1
            else -> 0
        }
    }

    /**
     * Maps any angle into the range -180 up to but not including 180. The extra 360 is needed
     * because Kotlin's % keeps the sign of the dividend. Example: -240 gives -60, then 300, then
     * 120.
     */
    private fun normalizeAngle(value: Float): Float {
        var angle = (value + 180f) % 360f
        if (angle < 0f) angle += 360f
        return angle - 180f
    }
}
