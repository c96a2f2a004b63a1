/*
 * Renders one CategoryChip per component group in a lazy list, marked selected when the group's
 * key equals activeGroup. Change bits decide whether the body runs or is skipped. The click action
 * is remembered, so a new SelectGroupAction is built only when the group changes.
 */
package com.app.dxf.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import unnamed.ComposableAction3
import unnamed.ItemScope
import unnamed.ObjectSupplier

/** Renders a [CategoryChip] for the component group at the given index. */
class ListGroupChip(
    private val items: List<*>,
    private val activeGroup: String,
    private val selectedGroup: MutableState<String>
) : ComposableAction3 {
    fun invoke(receiver: ItemScope, index: Int, composer: Composer, changedBits: Int) {
        // If the receiver bits (mask 6) are empty, the caller gave no information, so the receiver
        // is compared here: 4 means changed, 2 unchanged.
        var dirty = if ((changedBits and 6) == 0) {
            (if (composer.changed(receiver)) 4 else 2) or changedBits
        } else {
            changedBits
        }
        if ((changedBits and 0x30) == 0) {
            // The index gets the same treatment in bits 4–5: 32 means changed, 16 unchanged.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Passing false when the masked bits equal 146, the pattern for an unchanged receiver and
        // index, lets the composer skip the body.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val group = items[index] as ComponentGroup
            composer.startReplaceGroup(-1463581427)
            val label = group.label
            val selected = group.key == activeGroup
            val changed = composer.changed(group)
            // The click action is remembered per group
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered in this slot yet.
            if (changed || onClick === Composer.Empty) {
                onClick = SelectGroupAction(group, selectedGroup)
                composer.updateRememberedValue(onClick)
            }
            CategoryChip(label, selected, onClick as ObjectSupplier, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) =
        invoke(p1 as ItemScope, (p2 as Number).toInt(), p3 as Composer, (p4 as Number).toInt())
}
