package com.app.dxf.ui

import android.content.Context

/**
 * Tiny most-recently-used store for the canvas component picker, so inserting
 * the same device repeatedly does not require scrolling the whole library.
 */
object RecentComponentPreferences {
    private const val PREF_NAME = "component_recent"
    private const val KEY = "ids"
    private const val LIMIT = 12

    /**
     * Blank entries are dropped, so an empty stored string gives an empty list.
     */
    fun load(context: Context): List<String> =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.split(",")
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    /** Moves [definitionId] to the front (deduplicated) and returns the new list. */
    fun push(context: Context, definitionId: String): List<String> {
        // Pushing "b" onto [a, b, c] gives [b, a, c]. Past 12 entries, the oldest is dropped.
        val updated = (listOf(definitionId) + load(context).filterNot { it == definitionId })
            .take(LIMIT)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, updated.joinToString(","))
            .apply()
        return updated
    }
}
