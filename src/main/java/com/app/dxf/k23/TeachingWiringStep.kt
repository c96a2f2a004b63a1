/*
 * One wiring step of a teaching script, joining terminal from to terminal to.
 */
package com.app.dxf.k23

data class TeachingWiringStep(
    val id: String,
    val instruction: String,
    val detail: String,
    val from: TerminalRef,
    val to: TerminalRef
)
