/*
 * One test step of a teaching script; resolveMissing treats its highlight entries as instance ids.
 */
package com.app.dxf.k23

data class TeachingTestStep(
    val id: String,
    val instruction: String,
    val highlight: List<String>,
    val advance: String,
    val settleMs: Long,
    val requireAction: Boolean,
    val checks: List<TeachingCheck>
)
