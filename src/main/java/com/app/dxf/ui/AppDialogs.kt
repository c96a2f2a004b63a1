/*
 * Shows at most one remote-config dialog at a time, checking update, then maintenance, then
 * announcement, each gated by DialogPolicy against a dismiss record read from RemoteState. The
 * update dialog runs a small state machine (Idle, Downloading, Done, Error) kept in remembered
 * state. Confirming starts a download on the IO dispatcher, and progress flows back through a
 * float state. The downloaded file is kept only if its package name matches the running app, and
 * the installer opens it through a FileProvider content URI.
 */
package com.app.dxf.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.app.dxf.remote.DialogPolicy
import com.app.dxf.remote.RemoteState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RemoteConfigDialogs(versionCode: Int) {
    val context = LocalContext.current
    val config = RemoteState.config
    // 读取 dismissTick 以订阅关闭事件，dismiss 后立即重组
    val dismissTick = RemoteState.dismissTick
    val update = config.update
    val maint = config.maintenance
    val ann = config.announcement

    // 优先级：更新 > 维护中 > 公告

    val updateRecord = RemoteState.dismissRecord(context, RemoteState.KEY_UPDATE)
    // Each shown dialog ends with a return, so a lower-priority dialog stays hidden while a higher
    // one qualifies; for example, an announcement waits while an update is pending.
    if (DialogPolicy.shouldShowUpdate(update, updateRecord, versionCode)) {
        UpdateDialog(
            title = update.title.takeIf { it.isNotBlank() } ?: "发现新版本",
            body = update.body.takeIf { it.isNotBlank() },
            url = update.url,
            cancellable = update.cancellable,
            onDismiss = { RemoteState.dismiss(context, RemoteState.KEY_UPDATE, DialogPolicy.updateIdentity(update)) },
        )
        return
    }

    val maintRecord = RemoteState.dismissRecord(context, RemoteState.KEY_MAINTENANCE)
    // Maintenance passes cancellable = false and its onDismiss is empty, so no dismissal is ever
    // stored for this key here.
    if (DialogPolicy.shouldShow(maint.enabled, cancellable = false, identity = maint.rev, record = maintRecord)) {
        // 维护提示不可关闭，不显示取消按钮；确认时重新拉取配置
        key(maint.rev) {
            // The key on maint.rev rebuilds the dialog from scratch when the revision changes,
            // instead of reusing its remembered state.
            AppAlertDialog(
                title = maint.title.ifBlank { "系统维护中" },
                onDismiss = {},
                confirmText = "知道了",
                onConfirm = { RemoteState.retryCheck(context) },
                subtitle = maint.body.takeIf { it.isNotBlank() },
                dismissText = null,
            )
        }
        return
    }

    val annRecord = RemoteState.dismissRecord(context, RemoteState.KEY_ANNOUNCEMENT)
    // Confirm and dismiss both store ann.rev, so either button marks that revision as handled.
    if (DialogPolicy.shouldShow(ann.enabled, cancellable = true, identity = ann.rev, record = annRecord)) {
        AppAlertDialog(
            title = if (ann.title.isNotBlank()) ann.title else "公告",
            onDismiss = {
                RemoteState.dismiss(context, RemoteState.KEY_ANNOUNCEMENT, ann.rev)
            },
            confirmText = "知道了",
            onConfirm = {
                RemoteState.dismiss(context, RemoteState.KEY_ANNOUNCEMENT, ann.rev)
            },
            subtitle = ann.body.takeIf { it.isNotBlank() },
        )
    }
}

@Composable
private fun UpdateDialog(title: String, body: String?, url: String, cancellable: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These values survive recomposition but reset when UpdateDialog leaves the composition.
    val dlState = remember { mutableStateOf(DownloadState.Idle) }
    val progress = remember { mutableFloatStateOf(0f) }
    val errorMsg = remember { mutableStateOf("") }
    val apkFile = remember { mutableStateOf<File?>(null) }
    val autoInstalled = remember { mutableStateOf(false) }
    // A failed launch moves the dialog to Error, so the button reads 重试 and pressing it downloads
    // the file again.
    val install = { file: File ->
        if (!installApk(context, file)) {
            errorMsg.value = "无法打开安装程序"
            dlState.value = DownloadState.Error
        }
    }

    // 下载完成后自动拉起安装页
    if (dlState.value == DownloadState.Done && apkFile.value != null && !autoInstalled.value) {
        // The flag is set before installing so this branch runs only once per dialog instance.
        // Returning skips the dialog for this pass, and the state write triggers a recomposition
        // that shows the 安装 button.
        autoInstalled.value = true
        install(apkFile.value!!)
        return
    }

    val displayBody = when (dlState.value) {
        // For example, progress 0.427 becomes 42, because toInt truncates.
        DownloadState.Downloading -> "下载中 ${(progress.floatValue * 100).toInt()}%"
        DownloadState.Error -> errorMsg.value
        else -> body
    }

    val confirmText = when (dlState.value) {
        DownloadState.Idle -> "更新"
        DownloadState.Downloading -> "下载中..."
        DownloadState.Done -> "安装"
        DownloadState.Error -> "重试"
    }
    // Confirm is disabled during a download, so a second tap cannot start a parallel download into
    // the same file.
    val confirmEnabled = dlState.value != DownloadState.Downloading

    AppAlertDialog(
        title = title,
        onDismiss = if (cancellable) onDismiss else ({}),
        confirmText = confirmText,
        onConfirm = {
            when (dlState.value) {
                // Error reuses the Idle path and resets progress and the message before
                // relaunching.
                DownloadState.Idle, DownloadState.Error -> {
                    dlState.value = DownloadState.Downloading
                    progress.floatValue = 0f
                    errorMsg.value = ""
                    // The coroutine belongs to the composition's scope, so it is cancelled if the
                    // dialog leaves composition.
                    scope.launch {
                        val file = downloadApk(context, url) { value ->
                            progress.floatValue = value
                        }
                        if (file != null) {
                            apkFile.value = file
                            dlState.value = DownloadState.Done
                        } else {
                            errorMsg.value = "下载失败，请检查网络后重试"
                            dlState.value = DownloadState.Error
                        }
                    }
                }
                DownloadState.Done -> {
                    // Done lets the user start the installer again by hand after the automatic
                    // attempt.
                    apkFile.value?.let(install)
                }
                else -> {}
            }
        },
        subtitle = displayBody,
        dismissText = if (cancellable) "取消" else null,
        confirmEnabled = confirmEnabled,
        dismissible = cancellable,
        extra = if (dlState.value == DownloadState.Downloading) {
            { LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth().height(4.dp)) }
        } else null,
    )
}

private suspend fun downloadApk(
    context: Context,
    urlStr: String,
    onProgress: (Float) -> Unit,
): File? = withContext(Dispatchers.IO) {
    // Any exception, such as a connection failure or an HTTP error thrown by inputStream, becomes
    // a null result, which the dialog shows as a download failure.
    runCatching {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds.
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/vnd.android.package-archive")
        }
        // contentLength is -1 when the server sends no length; in that case progress is never
        // reported and the bar stays at 0.
        val totalBytes = conn.contentLength.toLong()
        // The fixed name means each download overwrites the previous one.
        val dest = File(context.cacheDir, "update.apk")
        dest.outputStream().use { out ->
            conn.inputStream.use { input ->
                val buf = ByteArray(8 * 1024)
                var downloaded = 0L
                var bytes = input.read(buf)
                while (bytes != -1) {
                    out.write(buf, 0, bytes)
                    downloaded += bytes
                    if (totalBytes > 0) {
                        // For example, 2,000,000 of 8,000,000 bytes reports 0.25; the callback
                        // runs on the IO thread.
                        onProgress(downloaded.toFloat() / totalBytes)
                    }
                    bytes = input.read(buf)
                }
            }
        }
        conn.disconnect()
        val archiveInfo = context.packageManager.getPackageArchiveInfo(dest.path, 0)
        // If the archive cannot be parsed, archiveInfo is null, so the comparison fails and the
        // file is deleted as well.
        if (archiveInfo?.packageName != context.packageName) {
            dest.delete()
            return@runCatching null
        }
        dest
    }.getOrElse { null }
}

/** False when the installer can't be started, so the dialog shows the failure. */
private fun installApk(context: Context, apkFile: File): Boolean =
    runCatching {
        // The authority is the package name followed by .fileprovider.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // the installer from a context that is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any exception, such as no activity handling the intent, makes the result false.
        context.startActivity(intent)
    }.isSuccess
