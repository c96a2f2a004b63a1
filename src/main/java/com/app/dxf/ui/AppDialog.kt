/*
 * Builds a modal dialog from Compose parts: a rounded surface holds an optional title, an optional
 * subtitle and optional custom content, followed by a row of one or two pill buttons.
 * AppAlertDialog lays out the content and passes its colors and enabled state to the private
 * DialogPillButton, which works out its own colors from those inputs. The system dismiss request
 * and the dismiss button both call the same onDismiss callback.
 */
package com.app.dxf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.app.dxf.ui.theme.AccentPrimary
import com.app.dxf.ui.theme.SurfaceDark
import com.app.dxf.ui.theme.TextPrimary
import com.app.dxf.ui.theme.TextSecondary

@Composable
fun AppAlertDialog(
    title: String? = null,
    onDismiss: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    subtitle: String? = null,
    dismissText: String? = "取消",
    confirmEnabled: Boolean = true,
    titleColor: Color = TextPrimary,
    accentColor: Color = AccentPrimary,
    buttonTextColor: Color = Color.White,
    dismissible: Boolean = true,
    extra: (@Composable () -> Unit)? = null
) {
    // The one dismissible flag controls both back press and outside tap. When it is false,
    // onDismiss can still be reached through the dismiss button if dismissText is not null.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible
        )
    ) {
        // The width is 86% of the width the dialog window allows.
        Surface(
            modifier = Modifier.fillMaxWidth(0.86f),
            shape = RoundedCornerShape(28.dp),
            color = SurfaceDark
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp)
            ) {
                if (title != null) {
                    Text(
                        text = title,
                        color = titleColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                if (subtitle != null) {
                    // Without a title the gap is 0 dp, so the subtitle sits at the top with no
                    // blank space above it.
                    Spacer(modifier = Modifier.height(if (title != null) 10.dp else 0.dp))
                    Text(
                        text = subtitle,
                        color = TextSecondary,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
                if (extra != null) {
                    // The 14 dp gap is added only when text sits above the extra content, so extra
                    // content shown alone starts at the top.
                    if (title != null || subtitle != null) {
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                    extra()
                }
                Spacer(modifier = Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A null dismissText leaves only the confirm button, and its weight of 1f
                    // makes it fill the whole row. With both buttons, they split the width equally
                    // with a 12 dp gap.
                    if (dismissText != null) {
                        DialogPillButton(
                            text = dismissText,
                            primary = false,
                            modifier = Modifier.weight(1f),
                            onClick = onDismiss
                        )
                    }
                    // accentColor becomes the background only while confirmEnabled is true. A
                    // disabled button switches to grey instead.
                    DialogPillButton(
                        text = confirmText,
                        primary = true,
                        modifier = Modifier.weight(1f),
                        enabled = confirmEnabled,
                        backgroundColor = accentColor,
                        textColor = buttonTextColor,
                        onClick = onConfirm
                    )
                }
            }
        }
    }
}

@Composable
private fun DialogPillButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    backgroundColor: Color? = null,
    textColor: Color? = null,
    onClick: () -> Unit
) {
    // The first matching branch wins, and the disabled state comes first. For example, a disabled
    // button given a red backgroundColor still draws grey 0xFFE9EAEC.
    val background = when {
        !enabled -> Color(0xFFE9EAEC)
        backgroundColor != null -> backgroundColor
        primary -> AccentPrimary
        else -> Color(0xFFF2F3F5)
    }
    // The text color follows the same order as the background: disabled grey, then an explicit
    // color, then the default for a primary or secondary button.
    val foreground = when {
        !enabled -> Color(0xFFB0B4BA)
        textColor != null -> textColor
        primary -> Color.White
        else -> TextPrimary
    }

    // Clip is applied before background and clickable, so the fill and the press ripple both stay
    // inside the 24 dp rounded shape. Half of the 48 dp height gives a full pill.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(background)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = foreground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
