/*
 * Persists custom projects as one JSON array string under a single SharedPreferences key. Each
 * operation reloads the full list, changes it in memory and writes it back whole, so no state is
 * cached between calls. Writes go through apply and finish asynchronously.
 */
package com.app.dxf.k23

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 自定义项目的本地持久化。 */
object CustomProjectStore {
    private const val PREFS = "custom_projects"
    private const val KEY = "list"

    fun load(context: Context): List<CustomProject> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // Any parse error, including one entry missing its id, discards the whole list and yields
        // empty.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.getString("id")
                    // Entries with blank ids are skipped rather than failing the load.
                    if (id.isBlank()) continue
                    // Voltage snaps to 220 or 380: a stored 110 becomes 220, 230 becomes 380, and
                    // a missing value defaults to 380.
                    add(
                        CustomProject(
                            id = id,
                            name = obj.optString("name").ifBlank { "自定义项目" },
                            voltageV = obj.optInt("voltageV", 380).let { if (it <= 220) 220 else 380 }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun create(context: Context, name: String, voltageV: Int): CustomProject {
        val current = load(context)
        // The new id is one more than the largest numeric suffix; with custom_1 and custom_4
        // stored the next is custom_5, and suffixes that are not integers are ignored.
        val id = "custom_" + ((current.mapNotNull { it.id.removePrefix("custom_").toIntOrNull() }.maxOrNull() ?: 0) + 1)
        // Uses the same 220/380 snapping as load, so 220 stays 220 and 221 becomes 380.
        val project = CustomProject(id, name.ifBlank { "自定义项目" }, if (voltageV > 220) 380 else 220)
        save(context, current + project)
        return project
    }

    fun rename(context: Context, id: String, name: String): List<CustomProject> {
        // A blank new name keeps the old one; an unknown id leaves the list unchanged but still
        // rewrites it.
        val updated = load(context).map { if (it.id == id) it.copy(name = name.ifBlank { it.name }) else it }
        save(context, updated)
        return updated
    }

    fun delete(context: Context, id: String): List<CustomProject> {
        val updated = load(context).filterNot { it.id == id }
        save(context, updated)
        return updated
    }

    private fun save(context: Context, list: List<CustomProject>) {
        val arr = JSONArray()
        list.forEach { project ->
            arr.put(JSONObject().put("id", project.id).put("name", project.name).put("voltageV", project.voltageV))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
