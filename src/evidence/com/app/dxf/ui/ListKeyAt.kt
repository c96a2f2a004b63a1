package com.app.dxf.ui

import unnamed.ValueCallback

/** Applies [key] to the item at the given index. */
class ListKeyAt(
    private val key: ValueCallback,
    private val items: List<*>
) : ValueCallback {
    fun invokeAt(index: Int): Any? = key(items[index])

    /**
     * toInt truncates fractional numbers, and indices outside items throw.
     */
    override fun invoke(index: Any?): Any? = invokeAt((index as Number).toInt())
}
