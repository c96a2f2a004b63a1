package com.app.dxf.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import com.app.dxf.k23.ComponentLibraryItem

import unnamed.ObjectSupplier
import unnamed.TwoArgFunction

/** Drag end: clears the dragged item and hands it with the last drag position to [latestOnDrop]. */
internal class DropAction(
    private val latestOnDrop: State<TwoArgFunction>,
    private val draggingItem: MutableState<ComponentLibraryItem?>,
    private val dragPosition: MutableState<Offset>
) : ObjectSupplier {
    fun drop() {
        val dropped = getDraggingItem(draggingItem)
        val pos = getDragPosition(dragPosition)
        // Both values are read before clearing, so they survive. The dragged state is already null
        // when the drop callback runs.
        setDraggingItem(draggingItem, null)
        // Uses whichever callback the state holds at drop time.
        if (dropped != null) latestOnDrop.value(dropped, pos)
    }

    override fun invoke() = drop()
}
