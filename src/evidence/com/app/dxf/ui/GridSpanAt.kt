package com.app.dxf.ui

import unnamed.ItemSpan
import unnamed.LazyItemScope2
import unnamed.TwoArgFunction

/** Applies [span] to the item at the given index and returns its span. */
class GridSpanAt(
    private val span: TwoArgFunction,
    private val items: List<*>
) : TwoArgFunction {
    /**
     * Throws ClassCastException if span returns anything other than an ItemSpan.
     */
    fun spanPacked(scope: LazyItemScope2, index: Int): Long =
        (span(scope, items[index]) as ItemSpan).packedValue

    /**
     * The packed value is rewrapped unchanged.
     */
    override fun invoke(scope: Any?, index: Any?): Any? =
        ItemSpan(spanPacked(scope as LazyItemScope2, (index as Number).toInt()))
}
