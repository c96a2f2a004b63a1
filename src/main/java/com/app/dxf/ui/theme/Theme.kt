/*
 * Wraps content in one Material 3 theme built from a fixed light colour scheme, a rounded shape
 * set and the shared Typography. Every call gets the same scheme and shapes.
 */
package com.app.dxf.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Several roles share one value: both containers use AccentContainer and both outlines use
 * DividerColor. The transparent surfaceTint leaves elevated surfaces without a tonal overlay.
 */
private val LightColorScheme = lightColorScheme(
    primary = AccentPrimary,
    onPrimary = OnAccentPrimary,
    primaryContainer = AccentContainer,
    onPrimaryContainer = OnAccentContainer,
    secondary = AccentSecondary,
    onSecondary = Color.White,
    secondaryContainer = AccentContainer,
    onSecondaryContainer = OnAccentContainer,
    tertiary = AccentDark,
    onTertiary = Color.White,
    background = Color.White,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    surfaceVariant = NeutralSurface,
    onSurfaceVariant = TextSecondary,
    surfaceTint = AccentSurfaceTint,
    outline = DividerColor,
    outlineVariant = DividerColor
)

/**
 * Corner radii rise by 4dp per size step, from 12dp to 28dp.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun 低电仿接Theme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Typography resolves to the top-level value in the same package, not the Material class of
    // that name.
    MaterialTheme(
        colorScheme = LightColorScheme,
        shapes = AppShapes,
        typography = Typography,
        content = content
    )
}
