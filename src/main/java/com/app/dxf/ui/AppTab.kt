/*
 * Bottom navigation tabs, each pairing a label with an icon.
 */
package com.app.dxf.ui

import com.app.dxf.R

internal enum class AppTab(val label: String, val iconRes: Int) {
    Home("首页", iconRes = R.drawable.ic_nav_home),
    Profile("我的", iconRes = R.drawable.ic_nav_profile),
}
