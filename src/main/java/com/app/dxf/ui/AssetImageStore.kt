/*
 * Loads images from the app's assets and keeps each decoded bitmap in memory, so later calls with
 * the same root and path return the cached ImageBitmap.
 */
package com.app.dxf.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal class AssetImageStore(
    private val context: Context,
    private val root: String
) {
    private val cache = mutableMapOf<String, ImageBitmap>()

    fun get(path: String): ImageBitmap = get(root, path)

    fun get(root: String, path: String): ImageBitmap {
        val key = "$root/$path"
        // If decoding fails, requireNotNull throws and nothing is cached.
        return cache.getOrPut(key) {
            context.assets.open("$root/$path").use { input ->
                requireNotNull(BitmapFactory.decodeStream(input)).asImageBitmap()
            }
        }
    }
}
