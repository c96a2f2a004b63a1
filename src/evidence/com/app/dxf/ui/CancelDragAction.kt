/*
 * Sets the shared draggingItem state back to null; unlike DropAction, it leaves dragPosition
 * unchanged and calls no drop callback.
 */
package com.app.dxf.ui

import androidx.compose.runtime.MutableState

import com.app.dxf.k23.ComponentLibraryItem

import unnamed.ObjectSupplier

/** Drag cancel: clears the dragged item. */
internal class CancelDragAction(
    private val draggingItem: MutableState<ComponentLibraryItem?>
) : ObjectSupplier {
    fun cancelDrag() = setDraggingItem(draggingItem, null)

    override fun invoke() = cancelDrag()
}
