/*
 * Stores id-to-Vec2 positions as one JSON string in a SharedPreferences file named per subject;
 * load overlays stored values on caller defaults, save replaces them and clear drops them.
 */
package com.app.dxf.k23

import android.content.Context
import org.json.JSONObject

object LayoutPreferences {
    private const val POSITIONS = "positions"

    fun load(context: Context, defaults: Map<String, Vec2>, subjectId: String = "k23"): Map<String, Vec2> {
        val prefs = context.getSharedPreferences(prefsName(subjectId), Context.MODE_PRIVATE)
        val raw = prefs.getString(POSITIONS, null) ?: return defaults
        // Unparseable JSON yields the defaults; stored ids absent from defaults are ignored.
        return runCatching {
            val json = JSONObject(raw)
            // Missing coordinates fall back per axis: stored {"x":5} with default (1,2) gives
            // (5,2).
            defaults.mapValues { (id, fallback) ->
                json.optJSONObject(id)?.let { obj ->
                    Vec2(obj.optDouble("x", fallback.x.toDouble()).toFloat(), obj.optDouble("y", fallback.y.toDouble()).toFloat())
                } ?: fallback
            }
        }.getOrElse { defaults }
    }

    fun save(context: Context, positions: Map<String, Vec2>, subjectId: String = "k23") {
        context.getSharedPreferences(prefsName(subjectId), Context.MODE_PRIVATE)
            .edit()
            .putString(POSITIONS, encode(positions))
            .apply()
    }

    fun clear(context: Context, subjectId: String = "k23") {
        context.getSharedPreferences(prefsName(subjectId), Context.MODE_PRIVATE).edit().remove(POSITIONS).apply()
    }

    fun encode(positions: Map<String, Vec2>): String {
        val root = JSONObject()
        positions.forEach { (id, point) ->
            root.put(id, JSONObject().put("x", point.x).put("y", point.y))
        }
        // Pretty-printed with indent 2; load parses it back with JSONObject.
        return root.toString(2)
    }

    /**
     * Subject "k23" uses the file "k23_layout".
     */
    private fun prefsName(subjectId: String): String = "${subjectId}_layout"
}
