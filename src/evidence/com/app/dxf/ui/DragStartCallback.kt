package com.app.dxf.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.app.dxf.k23.ComponentLibraryItem

import unnamed.ValueCallback

/** Drag start: marks the item as dragged and places the drag position at the centre of its bounds. */
internal class DragStartCallback(
    private val item: ComponentLibraryItem,
    private val itemBounds: SnapshotStateMap<String, Rect>,
    private val draggingItem: MutableState<ComponentLibraryItem?>,
    private val dragPosition: MutableState<Offset>
) : ValueCallback {
    fun startDrag(offset: Offset) {
        setDraggingItem(draggingItem, item)
        // The pointer offset is ignored. The drag starts at the item's centre, or at Offset.Zero
        // if its bounds were never recorded.
        setDragPosition(dragPosition, itemBounds[item.definition.id]?.center ?: Offset.Zero)
    }

    override fun invoke(p1: Any?) = startDrag(p1 as Offset)
}
