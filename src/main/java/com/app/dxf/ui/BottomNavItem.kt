package com.app.dxf.ui

/**
 * Tab may be null for items without an AppTab.
 */
internal data class BottomNavItem(
    val label: String,
    val iconRes: Int,
    val tab: AppTab?,
    val testTag: String,
)
