/*
 * Builds the component library list. Each root asset directory named k followed by digits is
 * scanned in sorted order. Its catalog.json entries are resolved into definitions through
 * SubjectRepository, then deduplicated and sorted. The Context overload only wraps the AssetSource
 * one.
 */
package com.app.dxf.k23

import android.content.Context
import org.json.JSONObject

object ComponentLibraryRepository {

    /**
     * Loads the definitions listed in the catalog.json of every `k<number>` asset root,
     * keeps the first item per definition id and sorts by asset root, then display name.
     */
    fun load(context: Context, includePowerSources: Boolean = true): List<ComponentLibraryItem> =
        load(AssetSource.from(context), includePowerSources)

    fun load(assets: AssetSource, includePowerSources: Boolean = true): List<ComponentLibraryItem> {
        // Roots sort as strings, so k10 comes before k2; this order decides which duplicate id
        // survives distinctBy.
        val roots = assets.list("").filter { it.matches(Regex("k\\d+")) }.sorted()
        val entries = roots.flatMap { root ->
            val json = readJson(assets, "$root/catalog.json")
            // A catalog without a definitions array contributes nothing rather than failing.
            val definitions = json.optJSONArray("definitions") ?: return@flatMap emptyList()
            (0 until definitions.length()).mapNotNull { i ->
                val entry = definitions.getJSONObject(i)
                val relativePath = entry.getString("path")
                // An entry may point at a definition stored under another root; a blank or absent
                // assetRoot falls back to the catalog's own root.
                val definitionRoot = entry.optString("assetRoot").takeIf { it.isNotBlank() } ?: root
                val definition = SubjectRepository.loadDefinition(assets, definitionRoot, relativePath)
                // Definitions with a power source are dropped only when the caller passes false.
                if (!includePowerSources && definition.powerSource != null) return@mapNotNull null
                // The preview falls back from previewImage to the default state's image, then to
                // any state image, and may end up null.
                ComponentLibraryItem(
                    definition = definition,
                    previewImagePath = definition.previewImage
                        ?: definition.states[definition.defaultState]
                        ?: definition.states.values.firstOrNull()
                )
            }
        }
        return entries
            .distinctBy { it.definition.id }
            .sortedWith(compareBy({ it.definition.assetRoot }, { it.definition.displayName }))
    }

    private fun readJson(assets: AssetSource, path: String): JSONObject =
        assets.open(path).bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
}
