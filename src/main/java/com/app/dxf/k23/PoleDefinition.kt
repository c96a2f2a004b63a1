package com.app.dxf.k23

// Один канал прибора, управляемый состоянием. Описывает, какие
// терминалы этот канал соединяет и в каких состояниях/по какому условию замкнут.
data class PoleDefinition(
    val id: String,
    val from: String,
    val to: String,
    val closedStates: Set<String>,
    val closedWhen: String? = null,
    val kind: String = "contact"
)
