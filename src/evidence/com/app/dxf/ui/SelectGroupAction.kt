package com.app.dxf.ui

import androidx.compose.runtime.MutableState

import unnamed.ObjectSupplier

/** Click action of a category chip: makes [group] the selected group. */
internal class SelectGroupAction(
    private val group: ComponentGroup,
    private val selectedGroup: MutableState<String>
) : ObjectSupplier {
    /**
     * Stores the group's key rather than the group, and chips compare keys to decide selection.
     */
    fun selectGroup() = setSelectedGroup(selectedGroup, group.key)

    override fun invoke() = selectGroup()
}
