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
        // Any failure, including a missing required field in a single step or check, discards the
        // whole script rather than skipping that entry.
        return try {
            val text = assets.open("$root/$SCRIPT_PATH")
                .bufferedReader().use { it.readText() }
            parse(JSONObject(text), root)
        } catch (e: Throwable) {
            null
        }
    }

    private fun parse(json: JSONObject, fallbackSubjectId: String): TeachingScript? {
        val wiring = buildList {
            val arr = json.optJSONArray("wiringSteps") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val w = arr.getJSONObject(i)
                // Ids default to the array position, e.g. the third wiring step without an id
                // becomes w2.
                add(
                    TeachingWiringStep(
                        id = w.optString("id", "w$i"),
                        instruction = w.getString("instruction"),
                        detail = w.optString("detail", ""),
                        from = w.getJSONObject("from").toTerminalRef(),
                        to = w.getJSONObject("to").toTerminalRef()
                    )
                )
            }
        }
        // A script needs at least one wiring step; test steps may be empty.
        if (wiring.isEmpty()) {
            Log.w("TeachingRepository", "teaching script ${fallbackSubjectId} has no wiring steps")
            return null
        }
        val tests = buildList {
            val arr = json.optJSONArray("testSteps") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                // settleMs is clamped to 100..10000, e.g. 50 becomes 100 and 20000 becomes 10000.
                // Missing or unparseable checks give an empty list.
                add(
                    TeachingTestStep(
                        id = t.optString("id", "t$i"),
                        instruction = t.getString("instruction"),
                        highlight = t.optJSONArray("highlight")?.toStringList().orEmpty(),
                        advance = t.optString("advance", "auto"),
                        settleMs = t.optLong("settleMs", 900L).coerceIn(100L, 10_000L),
                        requireAction = t.optBoolean("requireAction", true),
                        checks = t.optJSONArray("checks")?.toChecks().orEmpty()
                    )
                )
            }
        }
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
     * Null signals an unknown kind; the caller turns it into an empty list, so that step keeps
     * none of its checks instead of failing the script.
     */
    private fun JSONArray.toChecks(): List<TeachingCheck>? {
        val out = mutableListOf<TeachingCheck>()
        for (i in 0 until length()) {
            val c = getJSONObject(i)
            // Omitted bounds default to 0..Float.MAX_VALUE, so a check with no bounds accepts any
            // non-negative reading.
            val check = when (val kind = c.getString("kind")) {
                "measurement" -> TeachingCheck.Measurement(
                    instanceId = c.getString("instanceId"),
                    quantity = c.getString("quantity"),
                    min = c.optDouble("min", 0.0).toFloat(),
                    max = c.optDouble("max", Float.MAX_VALUE.toDouble()).toFloat()
                )
                "lamp_on" -> TeachingCheck.LampOn(
                    instanceId = c.getString("instanceId"),
                    on = c.optBoolean("on", true)
                )
                "motor_running" -> TeachingCheck.MotorRunning(
                    instanceId = c.getString("instanceId"),
                    expected = c.optBoolean("expected", true)
                )
                "motor_direction" -> TeachingCheck.MotorDirection(
                    instanceId = c.getString("instanceId"),
                    expected = c.optInt("expected", 1)
                )
                "state_is" -> TeachingCheck.StateIs(
                    instanceId = c.getString("instanceId"),
                    state = c.getString("state")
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
