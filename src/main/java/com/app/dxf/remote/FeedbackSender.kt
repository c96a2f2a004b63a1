/*
 * Builds the feedback payload on the IO dispatcher, posts it through PocketBaseClient and reduces
 * the reply to a Boolean.
 */
package com.app.dxf.remote

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 内置反馈提交：post {i,content,contact,v,d}，返回服务端的 ok 字段。 */
object FeedbackSender {

    /** 当前应用的版本名；取不到时为空串。 */
    @Suppress("DEPRECATION")
    internal fun appVersion(context: Context): String = try {
        // Any failure yields an empty string, so v is always a string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Throwable) { "" }

    suspend fun send(context: Context, content: String, contact: String): Boolean = withContext(Dispatchers.IO) {
        // Truncates the fields: content to 2000 chars, contact to 128, model to 64.
        val body = JSONObject()
            .put("i", InstallId.of(context))
            .put("content", content.take(2000))
            .put("contact", contact.take(128))
            .put("v", appVersion(context))
            .put("d", (Build.MODEL ?: "").take(64))
        // Returns false on a null reply (request or parse failure), and also when ok is missing.
        val resp = PocketBaseClient.postJson("/api/feedback", body) ?: return@withContext false
        resp.optBoolean("ok", false)
    }
}
