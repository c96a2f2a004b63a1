/*
 * Renders one grid card for a library item and lets the user drag it, tracking the drag in root
 * coordinates. On each layout the card records its root bounds in a shared map keyed by definition
 * id. Drag start adds the touch offset to those bounds, each drag step adds its delta, and drag
 * end passes the item and final position to the current drop callback. End and cancel both clear
 * the shared dragging item and position.
 */
package com.app.dxf.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

import com.app.dxf.k23.ComponentLibraryItem

private class LibraryItemContent(
    private val items: List<ComponentLibraryItem>,
    private val latestOnDrop: State<((ComponentLibraryItem, Offset) -> Unit)?>,
    private val imageFor: (ComponentDefinition) -> ImageBitmap?,
    private val itemBounds: SnapshotStateMap<String, Rect>,
    private val draggingItem: MutableState<ComponentLibraryItem?>,
    private val dragPosition: MutableState<Offset?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The preview image is only looked up when the item has a preview path; otherwise the card
        // gets a null bitmap.
        val bitmap = item.previewImagePath?.let { imageFor(item.definition) }
        LibraryCard(
            item = item,
            bitmap = bitmap,
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    itemBounds[item.definition.id] = coordinates.boundsInRoot()
                }
                .pointerInput(item.definition.id) {
                    // Keyed on the definition id, so the gesture handler restarts when another
                    // item binds here. A drag is ignored until bounds are recorded; bounds left
                    // 100, top 50 with touch (10, 20) give root (110, 70).
                    detectDragGestures(
                        onDragStart = { offset ->
                            val root = itemBounds[item.definition.id]
                                ?.let { Offset(it.left + offset.x, it.top + offset.y) }
                                ?: return@detectDragGestures
                            draggingItem.value = item
                            dragPosition.value = root
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            val current = dragPosition.value ?: return@detectDragGestures
                            dragPosition.value = current + dragAmount
                        },
                        onDragEnd = {
                            val pos = dragPosition.value
                            if (pos != null) {
                                // Read from State at drop time, so the newest callback is used,
                                // not one captured when the gesture began.
                                latestOnDrop.value?.invoke(item, pos)
                            }
                            dragPosition.value = null
                            draggingItem.value = null
                        },
                        onDragCancel = {
                            dragPosition.value = null
                            draggingItem.value = null
                        },
                    )
                },
        )
    }
}
