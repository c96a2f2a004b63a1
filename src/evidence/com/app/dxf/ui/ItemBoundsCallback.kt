package com.app.dxf.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

import com.app.dxf.k23.ComponentLibraryItem

import unnamed.ValueCallback

/** Stores the item's bounds in root coordinates, keyed by its definition id. */
internal class ItemBoundsCallback(
    private val itemBounds: SnapshotStateMap<String, Rect>,
    private val item: ComponentLibraryItem
) : ValueCallback {
    override fun invoke(p1: Any?) {
        // Anything other than LayoutCoordinates throws ClassCastException. Items that share a
        // definition id overwrite each other's bounds.
        itemBounds[item.definition.id] = (p1 as LayoutCoordinates).boundsInRoot()
    }
}
