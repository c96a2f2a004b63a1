package com.app.dxf.k23

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * Read-only view over a resource tree.
 * Paths are relative to that root.
 */
interface AssetSource {
    fun list(path: String): List<String>
    fun open(path: String): InputStream

    companion object {
        /** Files served from the APK's assets. */
        fun from(context: Context): AssetSource = object : AssetSource {
            // A null listing becomes an empty list, so callers never get null.
            override fun list(path: String) = context.assets.list(path)?.toList() ?: emptyList()
            override fun open(path: String) = context.assets.open(path)
        }

        /** Files served from a directory on disk. */
        fun fromDirectory(directory: File): AssetSource = object : AssetSource {
            // File.list returns null for a missing path or a non-directory, and both give an empty
            // list.
            override fun list(path: String) = File(directory, path).list()?.toList() ?: emptyList()
            override fun open(path: String): InputStream = File(directory, path).inputStream()
        }
    }
}
