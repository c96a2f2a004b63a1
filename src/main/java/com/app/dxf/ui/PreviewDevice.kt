package com.app.dxf.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.app.dxf.k23.Vec2

// ─── 数据类 ──────────────────────────────────────────────────────────────

data class PreviewDevice(
    val image: ImageBitmap,
    val offset: Vec2,
    val width: Float,
    val height: Float,
    val rotationDeg: Float,
)
