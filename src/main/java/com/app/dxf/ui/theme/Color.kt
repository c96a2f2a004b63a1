/*
 * Declares the app's fixed palette as top-level colours packed as 0xAARRGGBB, which the theme maps
 * onto Material roles.
 */
package com.app.dxf.ui.theme

import androidx.compose.ui.graphics.Color

val AppBackground = Color(0xFFFFFFFF)
val SurfaceDark = Color(0xFFFFFFFF)
val SurfaceDarkElevated = Color(0xFFFFFFFF)
val OutlineDark = Color(0xFFE3E6EA)
val AccentPrimary = Color(0xFF1A2029)
val OnAccentPrimary = Color(0xFFFFFFFF)
val AccentDark = Color(0xFF000000)
val AccentContainer = Color(0xFFF2F3F5)
val OnAccentContainer = Color(0xFF1A2029)
val AccentSecondary = Color(0xFF6B7280)
/**
 * Alpha 0 makes this colour fully transparent whatever its RGB bits.
 */
val AccentSurfaceTint = Color(0x00000000)
val TextPrimary = Color(0xFF1A2029)
val TextSecondary = Color(0xFF6B7280)
val TextTertiary = Color(0xFF9AA0A6)
val DividerColor = Color(0xFFEFF1F4)
val NeutralSurface = Color(0xFFF7F8FA)
