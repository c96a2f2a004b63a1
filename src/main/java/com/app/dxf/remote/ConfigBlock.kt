package com.app.dxf.remote

/**
 * 远程配置块：总开关、标题、正文、是否可取消与修订号 rev。
 */
data class ConfigBlock(
    val enabled: Boolean,
    val title: String,
    val body: String,
    val cancellable: Boolean,
    val rev: String,
)
