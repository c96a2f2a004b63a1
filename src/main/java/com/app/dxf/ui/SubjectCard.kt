/*
 * Pairs a subject id with a default title; equality compares both values.
 */
package com.app.dxf.ui

internal data class SubjectCard(
    val id: String,
    val defaultTitle: String
)
