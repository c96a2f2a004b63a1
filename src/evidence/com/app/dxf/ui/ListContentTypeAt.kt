package com.app.dxf.ui

import unnamed.ValueCallback

/** Applies [contentType] to the item at the given index. */
class ListContentTypeAt(
    private val contentType: ValueCallback,
    private val items: List<*>
) : ValueCallback {
    fun invokeAt(index: Int): Any? = contentType(items[index])

    /**
     * toInt truncates fractional numbers, and indices outside items throw.
     */
    override fun invoke(index: Any?): Any? = invokeAt((index as Number).toInt())
}
