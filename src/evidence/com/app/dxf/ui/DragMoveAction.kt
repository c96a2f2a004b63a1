package com.app.dxf.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import unnamed.TwoArgFunction

/** Drag move: consumes the change and moves the drag position by the drag amount. */
internal class DragMoveAction(
    private val dragPosition: MutableState<Offset>
) : TwoArgFunction {
    fun move(change: PointerInputChange, dragAmount: Offset) {
        // Consuming stops other handlers from acting on this pointer change.
        change.consume()
        // Deltas accumulate, e.g. (100,50) plus (4,-2) gives (104,48).
        setDragPosition(dragPosition, getDragPosition(dragPosition) + dragAmount)
    }

    override fun invoke(p1: Any?, p2: Any?) = move(p1 as PointerInputChange, p2 as Offset)
}
