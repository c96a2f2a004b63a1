package com.app.dxf.ui

/**
 * Visible only in this file; tab may be null for items without an AppTab.
 */
private data class BottomNavItem(
    val label: String,
    val iconRes: Int,
    val tab: AppTab?,
    val testTag: String,
)
