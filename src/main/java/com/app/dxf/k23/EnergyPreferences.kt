package com.app.dxf.k23

import android.content.Context

/**
 * Each device's accumulated energy (Wh), kept in SharedPreferences under the key
 * "subject_instance".
 */
object EnergyPreferences {

    private const val PREFS = "ddfj_energy"

    /**
     * [subjectId] is the subject's id, which gives the readings of devices [instanceId] a key
     * namespace of their own.
     */
    private fun key(subjectId: String, instanceId: String) = "${subjectId}_$instanceId"

    fun save(context: Context, subjectId: String, instanceId: String, energyWh: Double) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(subjectId, instanceId), energyWh.toString())
            .apply()
    }

    fun load(context: Context, subjectId: String, instanceId: String, fallbackWh: Double): Double {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key and an unparsable string both give fallbackWh.
        val stored = prefs.getString(key(subjectId, instanceId), null)?.toDoubleOrNull()
        return stored ?: fallbackWh
    }

    /** Removes all of a subject's energy readings. */
    fun clearSubject(context: Context, subjectId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = "${subjectId}_"
        val keys = prefs.all.keys.filter { it.startsWith(prefix) }
        // With no matching keys, no empty edit is committed.
        if (keys.isEmpty()) return
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }

    /**
     * Moves the accumulated readings from the [scenarioId] namespace into the subject's
     * [subjectId] namespace; the old keys are removed.
     * Readings that already exist in the target namespace are not overwritten.
     */
    fun migrateNamespace(context: Context, scenarioId: String, subjectId: String) {
        // With equal namespaces, each target key equals its source key. The value would not be
        // copied, but the key would still be removed, which wipes the subject.
        if (scenarioId == subjectId) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = "${scenarioId}_"
        val source = prefs.all.filterKeys { it.startsWith(prefix) }
        if (source.isEmpty()) return
        prefs.edit().apply {
            source.forEach { (legacyKey, value) ->
                val instanceId = legacyKey.removePrefix(prefix)
                val targetKey = key(subjectId, instanceId)
                // contains() sees the stored state, not this pending edit. A legacy value that
                // loses to an existing target, or is not a String, is still removed.
                if (value is String && !prefs.contains(targetKey)) {
                    putString(targetKey, value)
                }
                remove(legacyKey)
            }
        }.apply()
    }
}
