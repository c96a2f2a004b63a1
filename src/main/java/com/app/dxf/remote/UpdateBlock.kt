/*
 * Parsed update notice: message fields plus a url and target version code.
 */
package com.app.dxf.remote

data class UpdateBlock(
    val enabled: Boolean,
    val title: String,
    val body: String,
    val cancellable: Boolean,
    val rev: String,
    val url: String,
    val targetVersionCode: Int,
)
