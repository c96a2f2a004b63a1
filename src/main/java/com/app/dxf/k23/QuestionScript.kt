/*
 * A parsed question bank: its display title and its ordered items.
 */
package com.app.dxf.k23

data class QuestionScript(
    val title: String,
    val items: List<QuestionItem>,
)
