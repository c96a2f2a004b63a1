/*
 * Connects one library item's pointer input to four drag actions that share the draggingItem and
 * dragPosition states. Start sets the item and centres the position on its stored bounds, and move
 * adds each drag amount. Drop and cancel both clear the item.
 */
package com.app.dxf.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.app.dxf.k23.ComponentLibraryItem

import unnamed.DragTracker
import unnamed.TwoArgFunction

/** Pointer handler that tracks dragging of a library item and reports its drop. */
internal class DragGestureHandler(
    private val item: ComponentLibraryItem,
    private val itemBounds: SnapshotStateMap<String, Rect>,
    private val draggingItem: MutableState<ComponentLibraryItem?>,
    private val dragPosition: MutableState<Offset>,
    private val latestOnDrop: State<TwoArgFunction>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // latestOnDrop is passed as State and read only when the drop happens, so the newest
        // callback is used.
        DragTracker.trackDrag(
            this,
            DragStartCallback(item, itemBounds, draggingItem, dragPosition),
            DropAction(latestOnDrop, draggingItem, dragPosition),
            CancelDragAction(draggingItem),
            DragMoveAction(dragPosition)
        )
    }
}
