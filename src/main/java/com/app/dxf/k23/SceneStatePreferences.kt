/*
 * Stores a scene's editable state and its undo and redo stacks as JSON text in a private
 * SharedPreferences file, under keys built from a subject id. save runs the current state and each
 * history entry through encode, and stores each stack as a JSON array of those encoded strings.
 * load and loadHistory reverse this through decode and decodeList. Each private writer has a
 * reader that expects the same keys, so a field added to one side must also be added to the other.
 */
package com.app.dxf.k23

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object keeps no state of its own; each call reaches the same preference file through the
 * given Context.
 */
object SceneStatePreferences {
    private const val PREF_NAME = "scene_state"
    private const val KEY_PREFIX = "scene_"

    /**
     * Removes the same three keys that save writes: the main state and its _undo and _redo
     * companions, in one batched edit.
     */
    fun clear(context: Context, subjectId: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PREFIX + subjectId)
            .remove(KEY_PREFIX + subjectId + "_undo")
            .remove(KEY_PREFIX + subjectId + "_redo")
            .apply()
    }

    /**
     * The required arrays and objects are read with get calls, which throw JSONException when a
     * key is missing; only nextWireId falls back, to 1. load and decodeList catch that exception.
     */
    fun decode(raw: String): PersistedSceneState {
        val root = JSONObject(raw)
        return PersistedSceneState(
            addedInstances = root.getJSONArray("addedInstances").toDevices(),
            removedInstanceIds = root.getJSONArray("removedInstanceIds").toStringSet(),
            instancePositions = root.getJSONObject("instancePositions").toVecMap(),
            states = root.getJSONObject("states").toStringMap(),
            wires = root.getJSONArray("wires").toWires(),
            nextWireId = root.optInt("nextWireId", 1)
        )
    }

    fun encode(state: PersistedSceneState): String = state.toJsonObject().toString()

    /**
     * Returns null both when nothing is stored and when the stored text fails to decode, so a
     * caller cannot tell the two cases apart.
     */
    fun load(context: Context, subjectId: String): PersistedSceneState? {
        val raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + subjectId, null)
            ?: return null
        return runCatching { decode(raw) }.getOrNull()
    }

    fun loadHistory(context: Context, subjectId: String): SceneHistory {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key yields "[]", which decodes to an empty stack; the elvis covers the
        // platform's nullable return type.
        val undoRaw = preferences.getString(KEY_PREFIX + subjectId + "_undo", "[]") ?: "[]"
        val redoRaw = preferences.getString(KEY_PREFIX + subjectId + "_redo", "[]") ?: "[]"
        return SceneHistory(
            undo = decodeList(undoRaw),
            redo = decodeList(redoRaw)
        )
    }

    /**
     * Every save overwrites both stacks, so a call that leaves undoStates and redoStates at their
     * empty defaults also clears the stored history.
     */
    fun save(
        context: Context,
        subjectId: String,
        state: PersistedSceneState,
        undoStates: List<PersistedSceneState> = emptyList(),
        redoStates: List<PersistedSceneState> = emptyList()
    ) {
        val encoded = encode(state)
        val undoArray = JSONArray()
        // Each history entry is stored as a string element holding a whole encoded state, which is
        // why decodeList reads entries with getString.
        undoStates.forEach { undoArray.put(encode(it)) }
        val redoArray = JSONArray()
        redoStates.forEach { redoArray.put(encode(it)) }
        // All three keys go through one editor, so they are committed together; apply updates
        // memory at once and writes to disk in the background.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_PREFIX + subjectId, encoded)
            .putString(KEY_PREFIX + subjectId + "_undo", undoArray.toString())
            .putString(KEY_PREFIX + subjectId + "_redo", redoArray.toString())
            .apply()
    }

    /**
     * All or nothing: one undecodable entry makes the whole list empty instead of skipping only
     * that entry.
     */
    private fun decodeList(raw: String): List<PersistedSceneState> = runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                add(decode(array.getString(index)))
            }
        }
    }.getOrDefault(emptyList())

    private fun Map<String, Vec2>.toJsonObject(): JSONObject =
        JSONObject().also { result ->
            forEach { (key, value) -> result.put(key, value.toJson()) }
        }

    private fun Vec2.toJson(): JSONObject = JSONObject().apply {
        put("x", x)
        put("y", y)
    }

    private fun TerminalRef.toJson(): JSONObject = JSONObject().apply {
        put("instanceId", instanceId)
        put("terminalId", terminalId)
    }

    private fun List<WireConnection>.toWiresJsonArray(): JSONArray =
        JSONArray().also { result ->
            forEach { wire ->
                result.put(
                    JSONObject().apply {
                        put("id", wire.id)
                        put("from", wire.from.toJson())
                        put("to", wire.to.toJson())
                        put("path", JSONArray().also { path -> wire.path.forEach { path.put(it.toJson()) } })
                    }
                )
            }
        }

    private fun List<DeviceInstance>.toDevicesJsonArray(): JSONArray =
        JSONArray().also { result ->
            forEach { device ->
                result.put(
                    JSONObject().apply {
                        put("id", device.id)
                        put("definitionId", device.definitionId)
                        put("position", device.position.toJson())
                        put("scale", device.scale)
                        put("rotationDeg", device.rotationDeg)
                        put("initialState", device.initialState)
                        // An explicit JSON null keeps the key present when there is no label
                        put("label", device.label ?: JSONObject.NULL)
                        put("zIndex", device.zIndex)
                        // Null ratings are left out entirely; the reader treats a missing value as
                        // 0 and turns any value that is not positive back into null.
                        device.ratedPowerW?.let { put("ratedPowerW", it) }
                        device.ratedVoltageV?.let { put("ratedVoltageV", it) }
                        put("powerFactor", device.powerFactor)
                        put("initialEnergyWh", device.initialEnergyWh)
                        put("tripDelayMs", device.tripDelayMs)
                        device.tripCurrentA?.let { put("tripCurrentA", it) }
                    }
                )
            }
        }

    /**
     * The key names written here must match the ones decode reads.
     */
    private fun PersistedSceneState.toJsonObject(): JSONObject = JSONObject().apply {
        put("addedInstances", addedInstances.toDevicesJsonArray())
        // The array follows the set's iteration order, and decode rebuilds it as a set.
        put("removedInstanceIds", JSONArray(removedInstanceIds.toList()))
        put("instancePositions", instancePositions.toJsonObject())
        put("states", JSONObject(states))
        put("wires", wires.toWiresJsonArray())
        put("nextWireId", nextWireId)
    }

    private fun JSONObject.toStringMap(): Map<String, String> =
        buildMap {
            // Android's getString coerces non-string values to text, so a number stored under a
            // key comes back as its string form.
            keys().forEach { key -> put(key, getString(key)) }
        }

    private fun JSONArray.toDevices(): List<DeviceInstance> =
        buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    DeviceInstance(
                        id = item.getString("id"),
                        definitionId = item.getString("definitionId"),
                        position = item.getJSONObject("position").toVec2(),
                        scale = item.getDouble("scale").toFloat(),
                        rotationDeg = item.optDouble("rotationDeg", 0.0).toFloat(),
                        initialState = item.getString("initialState"),
                        label = item.optString("label").takeIf { it.isNotBlank() && it != "null" },
                        zIndex = item.optInt("zIndex", 30),
                        ratedPowerW = item.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f },
                        ratedVoltageV = item.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f },
                        powerFactor = item.optDouble("powerFactor", 1.0).toFloat(),
                        initialEnergyWh = item.optDouble("initialEnergyWh", 0.0),
                        tripDelayMs = item.optLong("tripDelayMs", 3_000L),
                        tripCurrentA = item.optDouble("tripCurrentA", 0.0).toFloat().takeIf { it > 0f }
                    )
                )
            }
        }

    /**
     * Coordinates are read as doubles and narrowed to Float, so both x and y must be present and
     * numeric.
     */
    private fun JSONObject.toVec2(): Vec2 =
        Vec2(
            x = getDouble("x").toFloat(),
            y = getDouble("y").toFloat()
        )

    private fun JSONArray.toStringSet(): Set<String> =
        buildSet {
            for (index in 0 until length()) {
                add(getString(index))
            }
        }

    private fun JSONObject.toTerminalRef(): TerminalRef =
        TerminalRef(
            instanceId = getString("instanceId"),
            terminalId = getString("terminalId")
        )

    /**
     * Each value must be an object with x and y, or the whole decode fails.
     */
    private fun JSONObject.toVecMap(): Map<String, Vec2> =
        buildMap {
            keys().forEach { key ->
                put(key, getJSONObject(key).toVec2())
            }
        }

    /**
     * Each wire needs an id, both terminal refs and a path array; an empty path array gives a wire
     * with no bend points.
     */
    private fun JSONArray.toWires(): List<WireConnection> =
        buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    WireConnection(
                        id = item.getString("id"),
                        from = item.getJSONObject("from").toTerminalRef(),
                        to = item.getJSONObject("to").toTerminalRef(),
                        path = item.getJSONArray("path").toPoints()
                    )
                )
            }
        }

    private fun JSONArray.toPoints(): List<Vec2> =
        buildList {
            for (index in 0 until length()) {
                add(getJSONObject(index).toVec2())
            }
        }
}
