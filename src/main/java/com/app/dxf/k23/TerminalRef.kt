/*
 * Names one terminal of one instance; key gives "instanceId.terminalId", the form resolveMissing
 * reports.
 */
package com.app.dxf.k23

data class TerminalRef(val instanceId: String, val terminalId: String) {
    val key: String get() = "$instanceId.$terminalId"
}
