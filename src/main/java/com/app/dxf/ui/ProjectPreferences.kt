/*
 * Keeps one display name per subject ID in a private SharedPreferences file; setName and clearName
 * write or remove it with apply(), and name reads it back with a fallback.
 */
package com.app.dxf.ui

import android.content.Context

internal object ProjectPreferences {
    private const val PREFS = "home_projects"

    /**
     * A missing, empty or whitespace-only stored name gives fallback, so saving blank text acts
     * like clearName.
     */
    fun name(context: Context, subjectId: String, fallback: String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(subjectId), null)
            ?.takeIf { it.isNotBlank() }
            ?: fallback

    fun setName(context: Context, subjectId: String, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(subjectId), name)
            .apply()
    }

    fun clearName(context: Context, subjectId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key(subjectId))
            .apply()
    }

    /**
     * For example, subject ID abc is stored under name_abc.
     */
    private fun key(subjectId: String): String = "name_$subjectId"
}
