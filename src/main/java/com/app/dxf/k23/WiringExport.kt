/*
 * Turns a scenario's wires and per-instance states into one indented JSON string. toJson writes
 * the header fields first, then one entry per wire, using refJson to resolve each endpoint to
 * readable labels through the scenario, and finally copies the states map unchanged.
 */
package com.app.dxf.k23

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 接线结果导出：把「已建立的导线 + 当前状态」整理成带时间戳的 JSON 字符串。
 */
object WiringExport {

    /**
     * The instance label falls back to the definition's displayName and then to the raw
     * instanceId. The terminal label falls back to terminalId when the instance, its definition or
     * the terminal cannot be found.
     */
    private fun refJson(scenario: ScenarioDefinition, ref: TerminalRef): JSONObject {
        val inst = scenario.instances.find { it.id == ref.instanceId }
        val def = inst?.let { scenario.definitionOrNull(it) }
        return JSONObject()
            .put("instanceId", ref.instanceId)
            .put("instance", inst?.label ?: (def?.displayName ?: ref.instanceId))
            .put("terminalId", ref.terminalId)
            .put("terminal", def?.terminals?.find { it.id == ref.terminalId }?.label ?: ref.terminalId)
    }

    fun toJson(
        scenario: ScenarioDefinition,
        wires: List<WireConnection>,
        states: Map<String, String>,
        subjectId: String,
        scenarioRoot: String
    ): String {
        val root = JSONObject()
        root.put("type", "wiring_export")
        root.put("version", 1)
        root.put("subjectId", subjectId)
        root.put("scenarioRoot", scenarioRoot)
        // Uses the device's default time zone and writes no zone offset.
        root.put("exportedAt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        root.put("wireCount", wires.size)

        val wiresArr = JSONArray()
        wires.forEachIndexed { idx, wire ->
            wiresArr.put(JSONObject().apply {
                // Indices are 1-based, so the first wire gets 1.
                put("index", idx + 1)
                put("from", refJson(scenario, wire.from))
                put("to", refJson(scenario, wire.to))
            })
        }
        root.put("wires", wiresArr)

        val statesObj = JSONObject()
        for ((instanceId, state) in states) statesObj.put(instanceId, state)
        root.put("states", statesObj)

        return root.toString(2)
    }
}
