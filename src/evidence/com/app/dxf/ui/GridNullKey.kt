package com.app.dxf.ui

import unnamed.ValueCallback

/** Returns null for every item. */
object GridNullKey : ValueCallback {
    /**
     * Always null; the item, null or not, is never inspected.
     */
    override fun invoke(item: Any?): Void? = null
}
