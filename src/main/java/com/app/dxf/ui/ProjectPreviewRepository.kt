/*
 * Builds a picker thumbnail of a saved project scene and returns null when the scene cannot be
 * built or has nothing to draw. build loads the subject's base scenario and merges it with the
 * component library and the saved scene state: added and removed instances, positions, wires and
 * device states. It then applies the supply voltage, runs the circuit simulator and turns the
 * result into scaled devices, terminals, wires and padded world bounds. One lock guards the
 * scenario cache, the aspect map, the missing-asset set and the write of the library cache. The
 * bitmap LruCache does its own locking.
 */
package com.app.dxf.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.app.dxf.k23.CircuitSimulator
import com.app.dxf.k23.ComponentLibraryRepository
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.LayoutPreferences
import com.app.dxf.k23.RectD
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.SubjectRepository
import com.app.dxf.k23.backfillInstanceRatings
import com.app.dxf.k23.withSupplyVoltage
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.math.max

/**
 * Builds a scene thumbnail (devices, terminals, wires and the simulated state)
 * for the project picker. Decoded device images, scenarios and the component
 * library are cached across calls.
 */
object ProjectPreviewRepository {
    // Reuse ONE decoded bitmap per device image for every thumbnail.
    //
    // Keyed by asset root + image so a device/state shared by several scenes
    // decodes (and is held in memory) exactly once.
    private val bitmapCache = object : LruCache<String, ImageBitmap>(CACHE_BYTES) {
        // Sizes are in bytes, so CACHE_BYTES is a memory budget rather than an entry count. For
        // example, a 320x240 image costs 307,200 bytes, so about 81 of them fit in 24 MiB before
        // the least recently used is evicted.
        override fun sizeOf(key: String, value: ImageBitmap): Int {
            // 4 bytes per pixel (ARGB_8888).
            return value.height * value.width * 4
        }
    }

    // Remember images that don't exist so a previewless device isn't re-probed for
    // every scene it appears in.
    private val missingAssets = LinkedHashSet<String>()

    /**
     * Guards scenarioCache, lastAspectBySubject, missingAssets and the single write of
     * libraryCache.
     */
    private val lock = Any()
    /**
     * Keyed by scenarioRoot. Nothing removes entries, so each root is loaded from
     * SubjectRepository at most once per process.
     */
    private val scenarioCache = LinkedHashMap<String, ScenarioDefinition>()
    /**
     * Filled only at the end of a successful build, with a finite, positive width/height ratio of
     * the padded bounds.
     */
    private val lastAspectBySubject = LinkedHashMap<String, Float>()

    /**
     * Volatile lets the lock-free first read in libraryFor see a map that another thread published
     * inside the lock.
     */
    @Volatile
    private var libraryCache: Map<String, DeviceDefinition>? = null

    /**
     * Returns null until a build for this subject has reached the end with a usable aspect.
     */
    fun rememberedAspect(subjectId: String): Float? = synchronized(lock) {
        lastAspectBySubject[subjectId]
    }

    fun load(
        context: Context,
        subjectId: String,
        scenarioRoot: String = subjectId,
        supplyVoltageV: Int? = null,
    ): ProjectPreview? = runCatching {
        // Any exception thrown while building, including a failed scenario load, becomes null, the
        // same result as an empty scene.
        build(context, subjectId, scenarioRoot, supplyVoltageV)
    }.getOrNull()

    private fun build(
        context: Context,
        subjectId: String,
        scenarioRoot: String,
        supplyVoltageV: Int?,
    ): ProjectPreview? {
        val appContext = context.applicationContext
        // The BASE layout for this subject plus the component library's devices.
        // Live components come from SCENE STATE so the thumbnail shows the saved
        // scene.
        val base = scenarioFor(appContext, scenarioRoot)
        // On a duplicate id, the library definition replaces the base one, because the right-hand
        // map wins in Map.plus.
        val definitions = base.definitions + libraryFor(appContext)
        val sceneState = SceneStatePreferences.load(appContext, subjectId)
        // Additions whose definition is unknown are dropped. For a repeated id, distinctBy keeps
        // the first occurrence.
        val liveAdditions = (sceneState?.addedInstances ?: emptyList())
            .filter { definitions.containsKey(it.definitionId) }
            .distinctBy { it.id }
        val liveInstances = backfillInstanceRatings(liveAdditions, definitions)
        val instances = base.instances + liveInstances

        val definedInstanceIds = base.instances.map { it.id }.toSet()
        // Only ids of base instances are honored as removals. Any other id in the saved set is
        // ignored.
        val liveRemovedIds = (sceneState?.removedInstanceIds ?: emptySet())
            .filter { it in definedInstanceIds }
            .toSet()
        val manualPositions = sceneState?.instancePositions ?: emptyMap()
        // Without positions saved in the scene, fall back to the stored layout of
        // the base instances.
        val layoutPositions = if (manualPositions.isEmpty()) {
            LayoutPreferences.load(
                appContext,
                base.instances.associate { it.id to it.position },
                subjectId,
            )
        } else {
            emptyMap()
        }
        // The position order is manual, then stored layout, then the instance's own position. If
        // every instance was removed, the preview is null.
        val locatedInstances = instances
            .filter { it.id !in liveRemovedIds }
            .map { instance ->
                var located = manualPositions[instance.id]
                if (located == null) {
                    located = layoutPositions[instance.id]
                }
                if (located == null) {
                    located = instance.position
                }
                instance.copy(position = located)
            }
            .takeIf { it.isNotEmpty() }
            ?: return null
        val scenario = base.copy(
            instances = locatedInstances,
            definitions = definitions,
        ).withSupplyVoltage(
            supplyVoltageV = supplyVoltageV,
            availableDefinitions = definitions,
        )
        // What is drawn, counted and resolved is the scene after the supply voltage picked its source.
        val placedInstances = scenario.instances
        // Used to keep only wires whose endpoints resolve among the placed instances.
        val instancesById = placedInstances.associateBy { it.id }
        val activeWires = (sceneState?.wires ?: emptyList())
            .filter { it.resolvableIn(instancesById, definitions) }
        // A saved state wins over the instance's initialState. The map covers every placed
        // instance, so the simulator and the drawing see the same states.
        val states = placedInstances
            .associate { instance ->
                val saved = sceneState?.states?.get(instance.id)
                instance.id to (saved ?: instance.initialState)
            }
        // If the simulator throws, the preview is still built, with every wire unenergized and
        // carrying 0 A.
        val simulation = runCatching { CircuitSimulator.evaluate(scenario, activeWires, states) }.getOrNull()
        val energizedIds = simulation?.energizedWireIds ?: emptySet()
        val currents = simulation?.currentByWireA ?: emptyMap()

        // World bounds of the live devices.
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        // This starts at -MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive
        // float and would break bounds that lie entirely at negative coordinates.
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (instance in placedInstances) {
            // Instances without a definition add nothing to the bounds and are also absent from
            // devices and terminals.
            val definition = scenario.definitionOrNull(instance) ?: continue
            val box = instance.transformedRect(
                RectD(0f, 0f, definition.baseWidth, definition.baseHeight),
            )
            minX = minOf(minX, box.left)
            minY = minOf(minY, box.top)
            maxX = maxOf(maxX, box.right)
            maxY = maxOf(maxY, box.bottom)
        }
        // This holds only when no placed instance had a definition, so the bounds were never
        // updated.
        if (minX > maxX || minY > maxY) return null
        // The fixed margin keeps even a zero-size scene visible. A 200 px wide scene gets 200 *
        // 0.05 + 16 = 26 on each side.
        val marginX = (maxX - minX) * MARGIN_FRACTION + MIN_MARGIN_PX
        val marginY = (maxY - minY) * MARGIN_FRACTION + MIN_MARGIN_PX
        val bounds = RectD(
            left = minX - marginX,
            top = minY - marginY,
            right = maxX + marginX,
            bottom = maxY + marginY,
        )

        // sortedBy is stable, so instances with equal zIndex keep their scene order. Later entries
        // are drawn on top.
        val devices = placedInstances
            .sortedBy { it.zIndex }
            .mapNotNull { instance ->
                val definition = scenario.definitionOrNull(instance) ?: return@mapNotNull null
                // Draw the device's CURRENT state, the active-image fallback chain.
                val stateId = states[instance.id] ?: definition.defaultState
                // If none of these images exists, the device is left out of the thumbnail, but its
                // terminals are still listed.
                val asset = definition.states[stateId]
                    ?: definition.states[definition.defaultState]
                    ?: definition.previewImage
                    ?: definition.fanAnimation?.stoppedImage
                    ?: return@mapNotNull null
                val bitmap = bitmapFor(appContext, definition.assetRoot, asset)
                    ?: return@mapNotNull null
                PreviewDevice(
                    image = bitmap,
                    offset = instance.position,
                    width = definition.baseWidth * instance.scale,
                    height = definition.baseHeight * instance.scale,
                    rotationDeg = instance.rotationDeg,
                )
            }

        // Terminal radii have a floor of 6. For example, visualRadius 4 at scale 1 is drawn at 6,
        // and at scale 2 it is drawn at 8.
        val terminals = placedInstances.flatMap { instance ->
            val definition = scenario.definitionOrNull(instance) ?: return@flatMap emptyList()
            definition.terminals.map { terminal ->
                PreviewTerminal(
                    center = instance.toWorld(terminal.position),
                    radius = max(terminal.visualRadius * instance.scale, 6f),
                    role = terminal.role,
                )
            }
        }

        // A wire whose endpoint terminal cannot be located is dropped from the drawing but still
        // counts toward connectedTerminals.
        val wires = activeWires.mapNotNull { wire ->
            val from = scenario.terminalPositionOrNull(wire.from) ?: return@mapNotNull null
            val to = scenario.terminalPositionOrNull(wire.to) ?: return@mapNotNull null
            // toMutableList copies, so overwriting the ends leaves wire.path untouched.
            val path = wire.path.toMutableList()
            // The ends are snapped to the terminals' current positions, so moved devices stay
            // attached. Interior bend points are kept. A path of zero or one point becomes a
            // straight segment.
            if (path.size >= 2) {
                path[0] = from
                path[path.lastIndex] = to
            } else {
                path.clear()
                path.add(from)
                path.add(to)
            }
            PreviewWire(
                points = path,
                currentA = currents[wire.id] ?: 0f,
                energized = wire.id in energizedIds,
            )
        }

        // The height is at least 32 because of the fixed margins, so the division cannot be by
        // zero. For example, a 200x100 scene gives 252 / 142, about 1.77.
        val aspect = (bounds.right - bounds.left) / (bounds.bottom - bounds.top)
        if (aspect.isFinite() && aspect > 0f) {
            synchronized(lock) { lastAspectBySubject[subjectId] = aspect }
        }
        // This counts distinct endpoints over all active wires. totalTerminals counts every
        // terminal of the placed instances that have definitions.
        val connectedTerminals = activeWires.flatMap { listOf(it.from, it.to) }.distinct().size
        return ProjectPreview(
            devices = devices,
            terminals = terminals,
            wires = wires,
            bounds = bounds,
            instanceCount = placedInstances.size,
            connectedTerminals = connectedTerminals,
            totalTerminals = terminals.size,
        )
    }

    /**
     * This is double-checked locking. A load that throws is cached as an empty map, so later calls
     * do not retry it.
     */
    private fun libraryFor(context: Context): Map<String, DeviceDefinition> {
        libraryCache?.let { return it }
        synchronized(lock) {
            libraryCache?.let { return it }
            return runCatching { ComponentLibraryRepository.load(context) }
                .getOrDefault(emptyList())
                .associate { it.definition.id to it.definition }
                .also { libraryCache = it }
        }
    }

    private fun scenarioFor(context: Context, scenarioRoot: String): ScenarioDefinition =
        synchronized(lock) {
            // The scenario loads while the lock is held. If it throws, nothing is stored and the
            // exception reaches load's runCatching.
            scenarioCache.getOrPut(scenarioRoot) {
                SubjectRepository.load(context, scenarioRoot)
            }
        }

    private const val TARGET_BITMAP_PX = 320
    private const val CACHE_BYTES = 24 * 1024 * 1024

    private const val MARGIN_FRACTION = 0.05f
    private const val MIN_MARGIN_PX = 16f

    /**
     * A missing/unreadable asset yields null (the device is simply skipped)
     * instead of throwing.
     */
    private fun bitmapFor(context: Context, assetRoot: String, path: String): ImageBitmap? {
        // The same string is the cache key and the asset path that is opened.
        val key = "$assetRoot/$path"
        // The lookup runs outside the lock, so two threads may decode the same key at once. The
        // later put simply replaces the earlier one.
        bitmapCache.get(key)?.let { return it }
        if (synchronized(lock) { key in missingAssets }) return null
        // A missing file makes open throw, and an undecodable one makes decodeStream return null.
        // Both end up in missingAssets.
        val imageBitmap = runCatching { decode(context, key) }.getOrNull() ?: run {
            // Remember the failure so the asset is not decoded again.
            synchronized(lock) { missingAssets += key }
            return null
        }
        bitmapCache.put(key, imageBitmap)
        return imageBitmap
    }

    /**
     * Decode-with-downsample: decode the bounds only, then decode again with the
     * largest power-of-two sample size that still keeps the longest edge at or
     * above [TARGET_BITMAP_PX].
     */
    private fun decode(context: Context, assetPath: String): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, bounds) }
        // If the bounds pass fails, outWidth and outHeight are -1, the loop never runs and
        // sampleSize stays 1.
        val longest = max(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // For example, a longest edge of 1500 px doubles the sample to 2 (750) and then 4 (375).
        // It stops before 8 (187), so the bitmap is decoded at about 375 px.
        while (longest / (sampleSize * 2) >= TARGET_BITMAP_PX) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?.asImageBitmap()
    }
}
