/*
 * Loads a wiring scenario and all of its device definitions from JSON assets and turns them into
 * immutable domain objects. load reads root/catalog.json and parses each listed definition file
 * into a map keyed by definition id. It then reads the scenario file for the power source, placed
 * instances, board geometry and initial view, and returns a ScenarioDefinition passed through
 * withDerivedPowerSource. parseDefinition, readPoles, parsePowerSource and the small JSON
 * converters at the bottom are shared helpers; nothing is kept between calls. Required keys are
 * read with org.json get* and throw JSONException when missing, while optional keys use opt* with
 * the defaults written inline.
 */
package com.app.dxf.k23

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SubjectRepository {
    /**
     * Wraps the Android Context in an AssetSource and delegates, so both overloads parse
     * identically.
     */
    fun load(context: Context, root: String): ScenarioDefinition = load(AssetSource.from(context), root)

    fun load(assets: AssetSource, root: String): ScenarioDefinition {
        // The catalog must contain a "definitions" array, and every entry in it needs a "path";
        // the scenario file is located through this same catalog.
        val catalog = readJson(assets, "$root/catalog.json")
        val defs = catalog.getJSONArray("definitions")
        val definitionMap = buildMap {
            for (i in 0 until defs.length()) {
                val item = defs.getJSONObject(i)
                // An entry may point at its own asset folder. For example, with root "k23",
                // {"path":"lamp.json"} reads "k23/lamp.json", while adding "assetRoot":"shared"
                // reads "shared/lamp.json" and stores "shared" as that definition's assetRoot.
                val deviceRoot = item.optString("assetRoot").takeIf { it.isNotBlank() } ?: root
                val definition = parseDefinition(readJson(assets, "$deviceRoot/${item.getString("path")}"), deviceRoot)
                // Keyed by the id inside the definition file, not by the catalog path; a later
                // entry with the same id replaces the earlier one.
                put(definition.id, definition)
            }
        }

        // When the catalog has no "scenarioPath", the fixed relative path shown is used under
        // root.
        val scenarioJson = readJson(assets, "$root/${catalog.optString("scenarioPath", "scenarios/k23_mvp.json")}")
        // Parsed before the instances and the result because the sourceLive and sourceNeutral
        // fallbacks below look up its rails.
        val powerSource = parsePowerSource(scenarioJson.getJSONObject("source"))
        val instancesJson = scenarioJson.getJSONArray("instances")
        val instances = buildList {
            for (i in 0 until instancesJson.length()) {
                val item = instancesJson.getJSONObject(i)
                // Values of zero or less for ratedPowerW, ratedVoltageV and tripCurrentA become
                // null, so only a positive number counts as set. The literal string "null" for
                // label is treated as no label. Missing tripDelayMs becomes 3000 ms, and
                // powerFactor defaults to 1.0 without a range check.
                add(
                    DeviceInstance(
                        id = item.getString("id"),
                        definitionId = item.getString("definitionId"),
                        position = item.getJSONObject("positionPx").toVec2(),
                        scale = item.getDouble("scale").toFloat(),
                        rotationDeg = item.optDouble("rotationDeg", 0.0).toFloat(),
                        initialState = item.getString("state"),
                        label = item.optString("label").takeIf { it.isNotBlank() && it != "null" },
                        zIndex = item.optInt("zIndex", 0),
                        ratedPowerW = item.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f },
                        ratedVoltageV = item.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f },
                        powerFactor = item.optDouble("powerFactor", 1.0).toFloat(),
                        initialEnergyWh = item.optDouble("initialEnergyWh", 0.0),
                        tripDelayMs = item.optLong("tripDelayMs", 3000L),
                        tripCurrentA = item.optDouble("tripCurrentA", 0.0).toFloat().takeIf { it > 0f }
                    )
                )
            }
        }
        // The board needs widthPx and heightPx. Cell size defaults to the whole board and columns
        // and rows are clamped to at least 1, so a board with no grid data is a single cell.
        // parsePowerSource always returns at least one rail, so rails.first() cannot fail here.
        // sourceNeutral stays null when no neutral object is given and no rail is marked neutral.
        return ScenarioDefinition(
            id = scenarioJson.getString("id"),
            title = scenarioJson.getString("title"),
            board = RectD(0f, 0f, scenarioJson.getJSONObject("board").getDouble("widthPx").toFloat(), scenarioJson.getJSONObject("board").getDouble("heightPx").toFloat()),
            boardDefinition = BoardDefinition(
                widthPx = scenarioJson.getJSONObject("board").getDouble("widthPx").toFloat(),
                heightPx = scenarioJson.getJSONObject("board").getDouble("heightPx").toFloat(),
                cellWidthPx = scenarioJson.getJSONObject("board").optDouble("cellWidthPx", scenarioJson.getJSONObject("board").getDouble("widthPx")).toFloat(),
                cellHeightPx = scenarioJson.getJSONObject("board").optDouble("cellHeightPx", scenarioJson.getJSONObject("board").getDouble("heightPx")).toFloat(),
                columns = scenarioJson.getJSONObject("board").optInt("columns", 1).coerceAtLeast(1),
                rows = scenarioJson.getJSONObject("board").optInt("rows", 1).coerceAtLeast(1)
            ),
            initialView = scenarioJson.getJSONObject("initialView").toRect(),
            sourceLive = scenarioJson.getJSONObject("source").optJSONObject("live")?.toTerminalRef()
                // 优先使用 L1，如果没有就用第一个 rail 的终端
                ?: powerSource.rails.find { it.name == "L1" }?.terminal
                ?: powerSource.rails.first().terminal,
            sourceNeutral = scenarioJson.getJSONObject("source").optJSONObject("neutral")?.toTerminalRef()
                ?: powerSource.rails.find { it.neutral }?.terminal,
            sourceProtective = scenarioJson.getJSONObject("source").optJSONObject("protective")?.toTerminalRef(),
            powerSource = powerSource,
            instances = instances,
            definitions = definitionMap
        ).withDerivedPowerSource()
    }

    /**
     * Parses a single device file at root/path and records root as its assetRoot; no catalog is
     * read.
     */
    fun loadDefinition(context: Context, root: String, path: String): DeviceDefinition {
        return parseDefinition(readJson(AssetSource.from(context), "$root/$path"), root)
    }

    /**
     * Same as the Context overload but with any AssetSource.
     */
    fun loadDefinition(assets: AssetSource, root: String, path: String): DeviceDefinition {
        return parseDefinition(readJson(assets, "$root/$path"), root)
    }

    /**
     * Converts one device JSON object into a DeviceDefinition. render, with baseImageSizePx,
     * states and defaultState, is required, as are terminals, electrical, id, displayName and
     * category. Every other block is optional and falls back to an empty list, null or the inline
     * default. root is stored unchanged as assetRoot.
     */
    private fun parseDefinition(json: JSONObject, root: String): DeviceDefinition {
        val imageSize = json.getJSONObject("render").getJSONObject("baseImageSizePx")
        val renderObj = json.getJSONObject("render")
        // Each state name maps to the "image" string of its object; a state object without "image"
        // throws.
        val stateImages = buildMap {
            val statesObj = renderObj.getJSONObject("states")
            val keys = statesObj.keys()
            while (keys.hasNext()) {
                val state = keys.next()
                put(state, statesObj.getJSONObject(state).getString("image"))
            }
        }
        // Defaults when absent: visual radius 18 px, touch radius 32 px, approachDirection "auto",
        // maxWires 2. An image of "null" or blank becomes null.
        val terminals = buildList {
            val arr = json.getJSONArray("terminals")
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(
                    TerminalDefinition(
                        id = item.getString("id"),
                        label = item.getString("label"),
                        role = item.getString("role"),
                        position = item.getJSONObject("positionPx").toVec2(),
                        visualRadius = item.optDouble("visualRadiusPx", 18.0).toFloat(),
                        touchRadius = item.optDouble("touchRadiusPx", 32.0).toFloat(),
                        approachDirection = item.optString("approachDirection", "auto"),
                        maxWires = item.optInt("maxWires", 2),
                        image = item.optString("image").takeIf { it.isNotBlank() && it != "null" }
                    )
                )
            }
        }
        // A missing "obstacles" array gives an empty list; padding defaults to 0.
        val routeObstacles = buildList {
            val arr = json.optJSONArray("obstacles") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(ObstacleDefinition(item.getString("id"), item.getJSONArray("pointsPx").toPoints(), item.optDouble("paddingPx", 0.0).toFloat()))
            }
        }
        // A missing "routeGates" array gives an empty list, but each gate present needs
        // terminalId, direction and rectPx.
        val routeGates = buildList {
            val arr = json.optJSONArray("routeGates") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(RouteGateDefinition(item.getString("terminalId"), item.getString("direction"), item.getJSONObject("rectPx").toRect()))
            }
        }
        // With no "interaction" object the type is "none", the state order is empty and the press
        // lasts 220 ms.
        val interactionObj = json.optJSONObject("interaction")
        val interactionType = interactionObj?.optString("type", "none") ?: "none"
        val stateOrder = interactionObj?.optJSONArray("stateOrder")?.toStringList() ?: emptyList()
        val pressDurationMs = interactionObj?.optLong("pressDurationMs", 220L) ?: 220L

        // breakBeforeMake is false unless contactMechanism sets it explicitly.
        val contactMechanism = json.optJSONObject("contactMechanism")
        val breakBeforeMake = contactMechanism?.optBoolean("breakBeforeMake", false) ?: false

        // electrical and its "model" are required. Everything below it is optional and falls back
        // to empty collections, null or 1 for the power factor.
        val electricalObj = json.getJSONObject("electrical")
        // loadBetween reads the first two entries of "loadBetween" whether or not "loads" exists.
        // A "loadBetween" array with fewer than two entries throws here.
        val electrical = ElectricalDefinition(
            model = electricalObj.getString("model"),
            poles = buildList {
                // "poles" entries come before "contacts" entries in one list. Default ids such as
                // "poles_0" and "contacts_0" keep the two kinds apart.
                addAll(readPoles(electricalObj, "poles"))
                addAll(readPoles(electricalObj, "contacts"))
            },
            loads = buildList {
                // An empty "loads" array counts as no loads, so loadBetween still adds its single
                // load in that case.
                val loadsHasElements = (electricalObj.optJSONArray("loads")?.length() ?: 0) > 0
                // Definition-level rating used by every load whose own value is missing or not
                // positive. For example, with ratedPowerW 60 here, a load with no ratedPowerW or
                // with 0 gets 60, and one with 40 keeps 40.
                val powerFromDef = electricalObj.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f }
                val voltageFromDef = electricalObj.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f }
                val loads = electricalObj.optJSONArray("loads") ?: JSONArray()
                // Loads are added in a fixed order: explicit loads, then the coil, then the
                // windings, then the loadBetween load.
                for (i in 0 until loads.length()) {
                    val item = loads.getJSONObject(i)
                    add(LoadDefinition(
                        item.getString("id"),
                        item.getJSONArray("terminals").toStringList(),
                        item.optString("kind", "load"),
                        item.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f } ?: voltageFromDef,
                        item.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f } ?: powerFromDef
                    ))
                }
                // coil 转为 LoadDefinition(kind="coil")
                electricalObj.optJSONObject("coil")?.let { coil ->
                    add(LoadDefinition(
                        coil.optString("id", "coil"),
                        listOf(coil.getString("from"), coil.getString("to")),
                        "coil",
                        coil.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f } ?: voltageFromDef,
                        coil.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f } ?: powerFromDef
                    ))
                }
                // windings 转为 LoadDefinition
                val windings = electricalObj.optJSONArray("windings") ?: JSONArray()
                // A winding without an id gets "winding_<index>", so the first is "winding_0"; its
                // kind defaults to "motor_winding".
                for (i in 0 until windings.length()) {
                    val item = windings.getJSONObject(i)
                    add(LoadDefinition(
                        item.optString("id", "winding_$i"),
                        listOf(item.getString("from"), item.getString("to")),
                        item.optString("kind", "motor_winding"),
                        item.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f } ?: voltageFromDef,
                        item.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f } ?: powerFromDef
                    ))
                }
                // loadBetween 单负载（仅在没有 loads 时）
                electricalObj.optJSONArray("loadBetween")?.takeIf { !loadsHasElements }?.let { arr ->
                    add(LoadDefinition(
                        "load",
                        arr.toStringList(),
                        electricalObj.optString("model", "load"),
                        voltageFromDef,
                        powerFromDef
                    ))
                }
            },
            defaultPowerFactor = electricalObj.optDouble("powerFactor", 1.0).toFloat().takeIf { it > 0f } ?: 1f,
            defaultPowerW = electricalObj.optDouble("ratedPowerW", 0.0).toFloat().takeIf { it > 0f },
            defaultVoltageV = electricalObj.optDouble("ratedVoltageV", 0.0).toFloat().takeIf { it > 0f },
            loadBetween = electricalObj.optJSONArray("loadBetween")?.let { arr ->
                arr.getString(0) to arr.getString(1)
            },
            phaseTerminals = electricalObj.optJSONArray("phaseTerminals")?.toStringList().orEmpty(),
            stateMap = buildMap {
                // Each key maps to the string stored under it; with no stateMap object the map is
                // empty.
                val stateMapObj = electricalObj.optJSONObject("stateMap")
                if (stateMapObj != null) {
                    val keys = stateMapObj.keys()
                    while (keys.hasNext()) {
                        val semantic = keys.next()
                        put(semantic, stateMapObj.getString(semantic))
                    }
                }
            },
            stateFrom = electricalObj.optString("stateFrom")
                .takeIf { it.isNotBlank() && it != "null" }
        )

        // fanAnimation is optional, but once present all four images and fanPivotPx are required.
        val fanAnimationJson = renderObj.optJSONObject("fanAnimation")
        val fanAnimation = fanAnimationJson?.let {
            FanAnimationDefinition(
                stoppedImage = it.getString("stoppedImage"),
                baseImage = it.getString("baseImage"),
                fanImage = it.getString("fanImage"),
                hubImage = it.getString("hubImage"),
                pivot = it.getJSONObject("fanPivotPx").toVec2()
            )
        }

        // Every control needs an id and a hitboxPx rectangle; label and action default to empty
        // strings and kind to "button".
        val controls = buildList {
            val arr = json.optJSONArray("controls") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(ControlDefinition(
                    id = item.getString("id"),
                    label = item.optString("label", ""),
                    kind = item.optString("kind", "button"),
                    action = item.optString("action", ""),
                    hitbox = item.getJSONObject("hitboxPx").toRect()
                ))
            }
        }

        // Measurement decimals are clamped to 0..4 with defaults 2 and 3. A ratio or displayScale
        // of zero or less becomes 1. defaultScale of zero or less becomes null. The device
        // powerSource defaults phaseNeutralVoltageV to lineVoltageV (220 when absent), with no
        // division by √3 as in parsePowerSource.
        return DeviceDefinition(
            id = json.getString("id"),
            assetRoot = root,
            displayName = json.getString("displayName"),
            category = json.getString("category"),
            baseWidth = imageSize.getDouble("width").toFloat(),
            baseHeight = imageSize.getDouble("height").toFloat(),
            visualBounds = json.optJSONObject("visualBoundsPx")?.toRect(),
            states = stateImages,
            defaultState = renderObj.getString("defaultState"),
            terminals = terminals,
            obstacles = routeObstacles,
            routeGates = routeGates,
            controls = controls,
            interactionType = interactionType,
            stateOrder = stateOrder,
            pressDurationMs = pressDurationMs,
            breakBeforeMake = breakBeforeMake,
            electrical = electrical,
            fanAnimation = fanAnimation,
            measurement = json.optJSONObject("measurement")?.let { measurementObj ->
                MeasurementDefinition(
                    quantity = measurementObj.optString("quantity", ""),
                    unit = measurementObj.optString("unit", ""),
                    connection = measurementObj.optString("connection", ""),
                    decimals = measurementObj.optInt("decimals", 2).coerceIn(0, 4),
                    displayRect = measurementObj.optJSONObject("displayRectPx")?.toRect(),
                    primaryTerminals = measurementObj.optJSONArray("primaryTerminals")?.toStringList().orEmpty(),
                    secondaryTerminals = measurementObj.optJSONArray("secondaryTerminals")?.toStringList().orEmpty(),
                    ratio = measurementObj.optDouble("ratio", 1.0).toFloat().takeIf { it > 0f } ?: 1f,
                    ratioPrimaryA = measurementObj.optDouble("ratioPrimaryA", 0.0).toFloat(),
                    ratioSecondaryA = measurementObj.optDouble("ratioSecondaryA", 0.0).toFloat(),
                    displayScale = measurementObj.optDouble("displayScale", 1.0).toFloat().takeIf { it > 0f } ?: 1f,
                    auxQuantity = measurementObj.optString("auxQuantity", ""),
                    auxUnit = measurementObj.optString("auxUnit", ""),
                    auxDecimals = measurementObj.optInt("auxDecimals", 3).coerceIn(0, 4),
                    auxDisplayRect = measurementObj.optJSONObject("auxDisplayRectPx")?.toRect()
                )
            },
            previewImage = renderObj.optString("previewImage")
                .takeIf { it.isNotBlank() && it != "null" },
            defaultScale = renderObj.optDouble("defaultScale", 0.0)
                .toFloat().takeIf { it > 0f },
            libraryHidden = json.optBoolean("hiddenFromLibrary", false),
            powerSource = json.optJSONObject("powerSource")?.let { powerSourceObj ->
                PowerSourceSpec(
                    type = powerSourceObj.optString("type", "single_phase"),
                    lineVoltageV = powerSourceObj.optDouble("lineVoltageV", 220.0).toFloat(),
                    phaseNeutralVoltageV = powerSourceObj.optDouble("phaseNeutralVoltageV",
                        powerSourceObj.optDouble("lineVoltageV", 220.0).toFloat().toDouble()
                    ).toFloat(),
                    openCircuitVoltageV = powerSourceObj.optDouble("openCircuitVoltageV", 0.0).toFloat(),
                    sourceImpedanceOhm = powerSourceObj.optDouble("sourceImpedanceOhm", 0.0).toFloat()
                )
            }
        )
    }

    /**
     * Returns an empty list when the key is absent. Each pole needs from and to, its id defaults
     * to key plus index, a missing closedInStates gives an empty set, and a blank or "null"
     * closedWhen becomes null.
     */
    private fun readPoles(electricalObj: JSONObject, key: String): List<PoleDefinition> {
        val array = electricalObj.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    PoleDefinition(
                        id = item.optString("id", "${key}_$i"),
                        from = item.getString("from"),
                        to = item.getString("to"),
                        closedStates = item.optJSONArray("closedInStates")?.toStringList()?.toSet().orEmpty(),
                        closedWhen = item.optString("closedWhen")
                            .takeIf { it.isNotBlank() && it != "null" },
                        kind = item.optString("kind", "contact")
                    )
                )
            }
        }
    }

    /**
     * Reads the whole asset as text and parses it as a single JSON object. The reader is closed
     * even on failure, and errors from opening the asset or from malformed JSON propagate to the
     * caller.
     */
    private fun readJson(assets: AssetSource, path: String): JSONObject {
        val text = assets.open(path).bufferedReader().use { it.readText() }
        return JSONObject(text)
    }

    /**
     * Needs numeric x and y; doubles are narrowed to Float.
     */
    private fun JSONObject.toVec2(): Vec2 = Vec2(getDouble("x").toFloat(), getDouble("y").toFloat())
    /**
     * Needs all four edges; their order is not checked.
     */
    private fun JSONObject.toRect(): RectD = RectD(
        left = getDouble("left").toFloat(),
        top = getDouble("top").toFloat(),
        right = getDouble("right").toFloat(),
        bottom = getDouble("bottom").toFloat()
    )
    /**
     * Every element must be an {x, y} object.
     */
    private fun JSONArray.toPoints(): List<Vec2> = buildList {
        for (i in 0 until length()) add(getJSONObject(i).toVec2())
    }
    /**
     * Reads each element with getString.
     */
    private fun JSONArray.toStringList(): List<String> = buildList {
        for (i in 0 until length()) add(getString(i))
    }
    /**
     * Both instanceId and terminalId are required.
     */
    private fun JSONObject.toTerminalRef(): TerminalRef =
        TerminalRef(getString("instanceId"), getString("terminalId"))

    /**
     * Accepts two layouts: a "phases" object with one rail per key, or a plain live/neutral pair.
     * In both, phaseNeutralVoltageV can be given explicitly; otherwise it is derived from
     * lineVoltageV as shown below.
     */
    private fun parsePowerSource(source: JSONObject): PowerSourceDefinition {
        val phases = source.optJSONObject("phases")
        if (phases != null) {
            val parsed = buildList {
                val keys = phases.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val phase = phases.getJSONObject(name)
                    add(PowerRailDefinition(
                        name = name,
                        terminal = phase.getJSONObject("terminalRef").toTerminalRef(),
                        phaseAngleDeg = phase.optDouble("phaseAngleDeg", 0.0).toFloat(),
                        neutral = phase.optBoolean("neutral", name.equals("N", true))
                    ))
                }
            }
            // For three-phase types the phase-to-neutral default is line/√3. For example, the
            // default 380 V gives about 219.4 V, while any other type keeps the line value.
            if (parsed.isNotEmpty()) {
                val type = source.optString("type", "three_phase_3w")
                val line = source.optDouble("lineVoltageV", 380.0).toFloat()
                return PowerSourceDefinition(
                    type = type,
                    rails = parsed,
                    lineVoltageV = line,
                    phaseNeutralVoltageV = source.optDouble("phaseNeutralVoltageV",
                        if (type.startsWith("three_phase")) (line / 1.7320508f).toDouble() else line.toDouble()).toFloat()
                )
            }
            // A "phases" object with no keys fails here with IllegalStateException instead of
            // falling through to the live/neutral layout.
            error("电源 phases 不能为空")
        }
        // Without phases, both live and neutral are required. They become rails "L" at 0° and "N"
        // at 180° marked neutral, with 220 V as the default line voltage.
        val live = source.getJSONObject("live").toTerminalRef()
        val neutral = source.getJSONObject("neutral").toTerminalRef()
        val line = source.optDouble("lineVoltageV", 220.0).toFloat()
        return PowerSourceDefinition(
            type = source.optString("type", "single_phase"),
            rails = listOf(
                PowerRailDefinition("L", live, 0f),
                PowerRailDefinition("N", neutral, 180f, true)
            ),
            lineVoltageV = line,
            phaseNeutralVoltageV = source.optDouble("phaseNeutralVoltageV", line.toDouble()).toFloat()
        )
    }
}
