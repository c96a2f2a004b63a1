/*
 * Reads a JSON teaching script from assets and builds a TeachingScript of wiring steps, test steps
 * and their checks. load reads the whole file at root/teaching/steps.json and hands the parsed
 * object to parse. parse builds the wiring steps first and gives up when there are none. It then
 * builds the test steps, converting each step's checks array with toChecks. A missing required key
 * or malformed JSON makes load return null. An unknown check kind only empties that one step's
 * checks.
 */
package com.app.dxf.k23

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object TeachingRepository {
    private const val SCRIPT_PATH = "teaching/steps.json"

    fun load(context: Context, root: String): TeachingScript? =
        load(AssetSource.from(context), root)

    /** Loads the teaching script under [root]; null if it is missing or cannot be parsed. */
    fun load(assets: AssetSource, root: String): TeachingScript? {
        // Catching Throwable also covers the JSONException that getString or getJSONObject throws
        // on an absent key, so any such gap yields null instead of a crash.
        return try {
            // For root "lesson1" this opens "lesson1/teaching/steps.json".
            val text = assets.open("$root/$SCRIPT_PATH")
                .bufferedReader().use { it.readText() }
            parse(JSONObject(text), root)
        } catch (e: Throwable) {
            null
        }
    }

    private fun parse(json: JSONObject, fallbackSubjectId: String): TeachingScript? {
        val wiring = buildList {
            // A missing wiringSteps array is treated as empty, which leads to the null return
            // below.
            val arr = json.optJSONArray("wiringSteps") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val step = arr.getJSONObject(i)
                add(
                    TeachingWiringStep(
                        id = step.optString("id", "w$i"),
                        instruction = step.getString("instruction"),
                        detail = step.optString("detail", ""),
                        from = step.getJSONObject("from").toTerminalRef(),
                        to = step.getJSONObject("to").toTerminalRef()
                    )
                )
            }
        }
        if (wiring.isEmpty()) {
            Log.w("TeachingRepository", "teaching script ${fallbackSubjectId} has no wiring steps")
            return null
        }
        val tests = buildList {
            val arr = json.optJSONArray("testSteps") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val step = arr.getJSONObject(i)
                // Defaults are id "t" plus the index, advance "auto", settleMs 900 and
                // requireAction true. settleMs is clamped to 100..10000, so 50 becomes 100. When
                // toChecks returns null, orEmpty leaves the step with no checks.
                add(
                    TeachingTestStep(
                        id = step.optString("id", "t$i"),
                        instruction = step.getString("instruction"),
                        highlight = step.optJSONArray("highlight")?.toStringList().orEmpty(),
                        advance = step.optString("advance", "auto"),
                        settleMs = step.optLong("settleMs", 900L).coerceIn(100L, 10_000L),
                        requireAction = step.optBoolean("requireAction", true),
                        checks = step.optJSONArray("checks")?.toChecks().orEmpty()
                    )
                )
            }
        }
        // The subject id falls back to the root the script was loaded from.
        return TeachingScript(
            subjectId = json.optString("subjectId", fallbackSubjectId),
            wiringSteps = wiring,
            testSteps = tests,
            completionMessage = json.optString("completionMessage", "接线与测试教学已完成。")
        )
    }

    private fun JSONObject.toTerminalRef(): TerminalRef = TerminalRef(
        instanceId = getString("instanceId"),
        terminalId = getString("terminalId")
    )

    private fun JSONArray.toStringList(): List<String> = buildList {
        for (i in 0 until length()) add(getString(i))
    }

    /**
     * The whole array yields null as soon as one entry has an unrecognized kind, and any checks
     * already collected are discarded.
     */
    private fun JSONArray.toChecks(): List<TeachingCheck>? {
        val out = mutableListOf<TeachingCheck>()
        for (i in 0 until length()) {
            val entry = getJSONObject(i)
            // Without min or max, a measurement accepts readings from 0 up to Float.MAX_VALUE.
            // lamp_on and motor_running default to true, and motor_direction defaults to 1.
            val check = when (val kind = entry.getString("kind")) {
                "measurement" -> TeachingCheck.Measurement(
                    instanceId = entry.getString("instanceId"),
                    quantity = entry.getString("quantity"),
                    min = entry.optDouble("min", 0.0).toFloat(),
                    max = entry.optDouble("max", Float.MAX_VALUE.toDouble()).toFloat()
                )
                "lamp_on" -> TeachingCheck.LampOn(
                    instanceId = entry.getString("instanceId"),
                    on = entry.optBoolean("on", true)
                )
                "motor_running" -> TeachingCheck.MotorRunning(
                    instanceId = entry.getString("instanceId"),
                    expected = entry.optBoolean("expected", true)
                )
                "motor_direction" -> TeachingCheck.MotorDirection(
                    instanceId = entry.getString("instanceId"),
                    expected = entry.optInt("expected", 1)
                )
                "state_is" -> TeachingCheck.StateIs(
                    instanceId = entry.getString("instanceId"),
                    state = entry.getString("state")
                )
                else -> {
                    Log.w("TeachingRepository", "unknown teaching check kind: " + kind)
                    return null
                }
            }
            out.add(check)
        }
        return out.toList()
    }
}
