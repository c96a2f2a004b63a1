/*
 * Immutable description of a control: id, label, kind, action and hitbox.
 */
package com.app.dxf.k23

data class ControlDefinition(
    val id: String,
    val label: String,
    val kind: String,
    val action: String,
    val hitbox: RectD
)
