/*
 * Orders device instances by ascending zIndex using Kotlin's compareValues.
 */
package com.app.dxf.ui

import com.app.dxf.k23.DeviceInstance

private class ZIndexComparatorA : Comparator<DeviceInstance> {
    override fun compare(a: DeviceInstance, b: DeviceInstance): Int = compareValues(a.zIndex, b.zIndex)
}
