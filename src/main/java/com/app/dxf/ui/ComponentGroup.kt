/*
 * A grid grouping, pairing a lookup key with its display label.
 */
package com.app.dxf.ui

internal data class ComponentGroup(val key: String, val label: String)
