/*
 * Shows a feedback form with a multi-line message field and a single-line contact field.
 * Confirming starts a coroutine that passes both trimmed values to FeedbackSender.send. The
 * boolean result is stored in local state. Three remembered flags (sending, sent, failed) control
 * what is drawn. While sending, the dismiss callback is ignored and no cancel text is passed. A
 * failure shows an error line under the fields. Success replaces the form with a confirmation
 * dialog whose buttons both call onDismiss.
 */
package com.app.dxf.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.dxf.remote.FeedbackSender
import com.app.dxf.ui.theme.TextPrimary
import com.app.dxf.ui.theme.TextSecondary
import com.app.dxf.ui.theme.TextTertiary
import kotlinx.coroutines.launch

/** 问题反馈弹窗。发送失败时在输入框下方显示错误提示，成功后显示确认弹窗。 */
@Composable
fun FeedbackDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    var text by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // The early return means only the confirmation dialog is composed once sent is true, and it
    // gets no dismiss text.
    if (sent) {
        AppAlertDialog(
            title = "已收到",
            onDismiss = onDismiss,
            confirmText = "好的",
            onConfirm = onDismiss,
            subtitle = "感谢反馈",
            dismissText = null
        )
        return
    }

    AppAlertDialog(
        title = "反馈",
        onDismiss = { if (!sending) onDismiss() },
        confirmText = if (sending) "…" else "发送",
        onConfirm = {
            sending = true
            failed = false
            scope.launch {
                // The coroutine runs in the composition's scope, so it is cancelled if the dialog
                // leaves composition. The boolean from send is the only failure signal the dialog
                // uses.
                val ok = FeedbackSender.send(context, text.trim(), contact.trim())
                // sending is cleared before branching so either outcome re-enables the buttons.
                // After a failure the typed text stays in place for a retry.
                sending = false
                if (ok) {
                    sent = true
                } else {
                    // onConfirm resets failed at the start of each attempt, so the error line only
                    // reflects the latest send.
                    failed = true
                }
            }
        },
        confirmEnabled = text.isNotBlank() && !sending,
        dismissText = if (sending) null else "取消",
        dismissible = !sending
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            // An edit over the limit is rejected outright rather than truncated. For example, 1990
            // characters plus a 20-character paste stays at 1990.
            BasicTextField(
                value = text,
                onValueChange = { if (it.length <= 2000) text = it },
                singleLine = false,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp, lineHeight = 20.sp),
                decorationBox = { inner ->
                    if (text.isEmpty()) {
                        // The placeholder is only drawn while the message is empty.
                        Text("问题或建议…", color = TextTertiary, fontSize = 14.sp)
                    }
                    inner()
                }
            )
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = Color(0xFF2A2A2A))
            Spacer(Modifier.height(10.dp))
            // Contact is optional: only text gates the confirm button, and a blank contact is sent
            // as an empty string after trimming. It has the same reject-over-limit rule at 128
            // characters.
            BasicTextField(
                value = contact,
                onValueChange = { if (it.length <= 128) contact = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp),
                decorationBox = { inner ->
                    if (contact.isEmpty()) {
                        Text("联系方式（选填）", color = TextTertiary, fontSize = 13.sp)
                    }
                    inner()
                }
            )
            if (failed) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "发送失败，请重试",
                    color = Color(0xFFFF6B6B),
                    fontSize = 12.sp
                )
            }
        }
    }
}
