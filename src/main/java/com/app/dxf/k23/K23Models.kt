/*
 * Hit-tests map a world point to the wire, terminal or device under it, and all of them rest on
 * distance and distanceToSegment. The polygon helpers do even-odd containment and push vertices
 * outward from their average. backfillInstanceRatings fills each instance's missing ratings in
 * order: the instance's own value, then its definition's first rated load, then the definition's
 * defaults. withSupplyVoltage first swaps every power-source instance to the catalog source whose
 * line voltage is nearest the request. It then calls withDerivedPowerSource, which rebuilds the
 * rails and the live, neutral and protective terminals from that source's terminal roles.
 */
package com.app.dxf.k23

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Computed in Double through hypot, then narrowed to Float.
 */
fun distance(a: Vec2, b: Vec2): Float {
    return hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
}

/**
 * The id of the wire whose path lies closest to [point] within [threshold], or `null` when there is
 * none.
 */
fun findWireAt(
    scenario: ScenarioDefinition,
    wires: List<WireConnection>,
    point: Vec2,
    threshold: Float,
): String? {
    var bestId: String? = null
    var bestDistance = Float.POSITIVE_INFINITY
    for (wire in wires) {
        // A wire with either end terminal unresolvable is skipped rather than failing the search.
        val fromPos = scenario.terminalPositionOrNull(wire.from) ?: continue
        val toPos = scenario.terminalPositionOrNull(wire.to) ?: continue
        // The stored endpoints are overwritten with the terminals' current positions, so a moved
        // device never leaves stale wire ends; a path shorter than two points becomes one straight
        // segment.
        val path = wire.path.toMutableList()
        if (path.size >= 2) {
            path[0] = fromPos
            path[path.lastIndex] = toPos
        } else {
            path.clear()
            path.add(fromPos)
            path.add(toPos)
        }
        for (i in 0 until path.size - 1) {
            val d = distanceToSegment(point, path[i], path[i + 1])
            // Strict < means that on equal distances the first wire in list order keeps the hit.
            if (d <= threshold && d < bestDistance) {
                bestDistance = d
                bestId = wire.id
            }
        }
    }
    return bestId
}

/** The nearest terminal whose touch radius (scaled with its instance, at least 12 screen px) holds [point]. */
fun findTerminalAt(scenario: ScenarioDefinition, point: Vec2, cameraScale: Float): TerminalRef? {
    var best: TerminalRef? = null
    var bestDistance = Float.POSITIVE_INFINITY
    for (instance in scenario.instances) {
        val definition = scenario.definitionOrNull(instance) ?: continue
        for (terminal in definition.terminals) {
            val d = distance(point, instance.toWorld(terminal.position))
            // The radius is the larger of the scaled touch radius and 12 screen pixels in world
            // units, e.g. touchRadius 8, scale 1, cameraScale 0.5 gives max(8, 24) = 24.
            if (d <= maxOf(terminal.touchRadius * instance.scale, 12f / cameraScale) && d < bestDistance) {
                bestDistance = d
                best = TerminalRef(instance.id, terminal.id)
            }
        }
    }
    return best
}

/** The topmost device (highest zIndex) whose control hitbox or visual bounds hold [point]. */
fun findClickableDeviceAt(scenario: ScenarioDefinition, point: Vec2): DeviceInstance? =
    scenario.instances.sortedBy { it.zIndex }.lastOrNull { instance ->
        val definition = scenario.definitionOrNull(instance) ?: return@lastOrNull false
        // sortedBy is stable, so among equal zIndex values the instance later in the list wins;
        // control hitboxes and visual bounds both count.
        definition.controls.any { point in instance.transformedRect(it.hitbox) } ||
            point in instance.transformedRect(visualBoundsOf(definition))
    }

/** The id of the topmost instance whose visual bounds hold [point]. */
fun findEditableInstanceAt(scenario: ScenarioDefinition, point: Vec2): String? =
    scenario.instances.sortedBy { it.zIndex }.lastOrNull { instance ->
        val definition = scenario.definitionOrNull(instance) ?: return@lastOrNull false
        point in instance.transformedRect(visualBoundsOf(definition))
    }?.id

/**
 * Without explicit bounds the rectangle spans the definition's base size from its origin.
 */
private fun visualBoundsOf(definition: DeviceDefinition): RectD =
    definition.visualBounds ?: RectD(0f, 0f, definition.baseWidth, definition.baseHeight)

fun distanceToSegment(point: Vec2, a: Vec2, b: Vec2): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val lengthSquared = dx * dx + dy * dy
    // t projects the point onto the segment and is clamped to 0..1 so the nearest point stays on
    // it; a zero-length segment measures to a. Example: point (5,5), a (0,0), b (10,0) gives t
    // 0.5, nearest (5,0), distance 5.
    val t = if (lengthSquared <= 0f) 0f else (((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
    return distance(point, Vec2(a.x + t * dx, a.y + t * dy))
}

/**
 * Even-odd ray casting toward +x: each edge the ray crosses toggles inside; fewer than three
 * vertices never contain anything.
 */
fun pointInPolygon(point: Vec2, polygon: List<Vec2>): Boolean {
    if (polygon.size < 3) return false
    var inside = false
    var j = polygon.lastIndex
    for (i in polygon.indices) {
        val a = polygon[i]
        val b = polygon[j]
        val crosses = (a.y > point.y) != (b.y > point.y)
        if (crosses) {
            // A horizontal edge: divide by a small number instead of zero.
            val denominator = (b.y - a.y).takeIf { it != 0f } ?: 1e-5f
            // The x where the edge meets the point's horizontal line is compared with point.x;
            // only crossings to the right count.
            val rayCrossesEdge = point.x < a.x + (b.x - a.x) * (point.y - a.y) / denominator
            if (rayCrossesEdge) inside = !inside
        }
        j = i
    }
    return inside
}

fun expandPolygon(points: List<Vec2>, padding: Float): List<Vec2> {
    if (points.isEmpty() || padding == 0f) return points
    // The center is the plain vertex average, not the area centroid.
    val center = Vec2(points.sumOf { it.x.toDouble() }.toFloat() / points.size, points.sumOf { it.y.toDouble() }.toFloat() / points.size)
    return points.map { point ->
        val direction = point - center
        // Each vertex moves padding units along its direction from the center; a vertex within
        // 1e-3 of the center uses length 1. Example: center (0,0), vertex (3,4), padding 2: length
        // 5, result (4.2, 5.6).
        val length = distance(point, center).takeIf { it > 1e-3f } ?: 1f
        point + direction * (padding / length)
    }
}

/** Fills in the devices' missing ratings from their definitions. */
fun backfillInstanceRatings(
    instances: List<DeviceInstance>,
    definitions: Map<String, DeviceDefinition>,
): List<DeviceInstance> {
    return instances.map { instance ->
        val definition = definitions[instance.definitionId] ?: return@map instance
        // Power and voltage fall back to the same first load that has a rated power; a powerFactor
        // of zero or below counts as missing.
        val load = definition.electrical.loads.firstOrNull { it.ratedPowerW != null }
        instance.copy(
            ratedPowerW = instance.ratedPowerW ?: load?.ratedPowerW ?: definition.electrical.defaultPowerW,
            ratedVoltageV = instance.ratedVoltageV ?: load?.ratedVoltageV ?: definition.electrical.defaultVoltageV,
            powerFactor = (instance.powerFactor.takeIf { it > 0f }) ?: definition.electrical.defaultPowerFactor,
        )
    }
}

/**
 * Unmapped semantics return the caller's fallback.
 */
fun DeviceDefinition.stateFor(semantic: String, fallback: String): String =
    electrical.stateMap[semantic] ?: fallback

/**
 * Builds the power source from the first device with a [DeviceDefinition.powerSource]: the rails come
 * from its terminals' roles. Without a line rail the scenario is returned unchanged.
 */
fun ScenarioDefinition.withDerivedPowerSource(): ScenarioDefinition {
    // Only the first instance whose definition has a power source is used; the rest are ignored.
    val sourceInstance = instances.firstOrNull { definitionOrNull(it)?.powerSource != null } ?: return this
    val sourceDefinition = definitionFor(sourceInstance)
    val powerSource = sourceDefinition.powerSource ?: return this
    val rails = sourceDefinition.terminals.mapNotNull { terminal ->
        val ref = TerminalRef(sourceInstance.id, terminal.id)
        // Roles map to rails with phase angles (L1 0, L2 -120, L3 120); unknown roles add no rail.
        when (terminal.role) {
            "line" -> PowerRailDefinition("L", ref, 0.0f)
            "phase_l1" -> PowerRailDefinition("L1", ref, 0.0f)
            "phase_l2" -> PowerRailDefinition("L2", ref, -120.0f)
            "phase_l3" -> PowerRailDefinition("L3", ref, 120.0f)
            "neutral" -> PowerRailDefinition("N", ref, 0.0f, neutral = true)
            else -> null
        }
    }
    // At least one non-neutral rail is required.
    if (rails.isEmpty() || rails.all { it.neutral }) return this
    val protective = sourceDefinition.terminals.firstOrNull { it.role == "protective_earth" }
        ?.let { TerminalRef(sourceInstance.id, it.id) }
    val derived = PowerSourceDefinition(
        powerSource.type,
        rails,
        powerSource.lineVoltageV,
        powerSource.phaseNeutralVoltageV,
        powerSource.openCircuitVoltageV,
        powerSource.sourceImpedanceOhm,
    )
    // Live is the first non-neutral rail in terminal order; where a role is absent the existing
    // reference is kept.
    return copy(
        sourceLive = rails.firstOrNull { !it.neutral }?.terminal ?: sourceLive,
        sourceNeutral = rails.firstOrNull { it.neutral }?.terminal ?: sourceNeutral,
        sourceProtective = protective ?: sourceProtective,
        powerSource = derived,
    )
}

/**
 * Puts in the power source whose line voltage is nearest to [supplyVoltageV]. With `null` it only
 * derives the power source from the scenario.
 */
fun ScenarioDefinition.withSupplyVoltage(
    supplyVoltageV: Int?,
    availableDefinitions: Map<String, DeviceDefinition> = emptyMap(),
): ScenarioDefinition {
    if (supplyVoltageV == null) return withDerivedPowerSource()
    // On duplicate ids the entry from availableDefinitions wins, since map plus takes the right
    // side.
    val catalog = definitions + availableDefinitions
    fun definitionOf(instance: DeviceInstance): DeviceDefinition? = catalog[instance.definitionId]
    // A source without a line voltage is compared as 0 V. Example: request 400 with sources of 230
    // and 400 V picks 400.
    val source = catalog.values
        .filter { it.powerSource != null }
        .minByOrNull { abs((it.powerSource?.lineVoltageV ?: 0f) - supplyVoltageV) }
        ?: return withDerivedPowerSource()
    val sourceHasProtectiveEarth = source.terminals.any { it.role == "protective_earth" }
    // When the source has a protective-earth terminal, devices whose terminals are all protective
    // earth are removed.
    val instances = instances
        .filterNot { instance ->
            sourceHasProtectiveEarth &&
                definitionOf(instance)?.let { it.powerSource == null && it.terminals.isNotEmpty() && it.terminals.all { terminal -> terminal.role == "protective_earth" } } == true
        }
        .map { instance ->
            if (definitionOf(instance)?.powerSource != null) {
                // Only definitionId changes; id, placement and ratings stay as they were.
                instance.copy(definitionId = source.id)
            } else instance
        }
    // The chosen source may come from availableDefinitions alone, so the scenario gets its definition.
    return copy(instances = instances, definitions = definitions + (source.id to source)).withDerivedPowerSource()
}
