/*
 * Returns a random id per install, creating and saving one on the first call.
 */
package com.app.dxf.remote

import android.content.Context
import java.util.UUID

/**
 * 匿名安装 id：`UUID.randomUUID()`→`SharedPreferences`（`commit()` 同步）。
 */
object InstallId {
    private const val PREFS = "ddfj_device"
    private const val KEY = "install_id"
    private val lock = Any()

    /**
     * The lock makes concurrent first calls in this process share one id. A blank stored value
     * counts as missing and is replaced.
     */
    fun of(context: Context): String = synchronized(lock) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.getString(KEY, null)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            .also { sp.edit().putString(KEY, it).commit() }
    }
}
