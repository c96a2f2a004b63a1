package com.app.dxf.k23

// One state-controlled channel of a device. It says which terminals the channel joins and in
// which states, or on which condition, it is closed.
data class PoleDefinition(
    val id: String,
    val from: String,
    val to: String,
    val closedStates: Set<String>,
    val closedWhen: String? = null,
    val kind: String = "contact"
)
