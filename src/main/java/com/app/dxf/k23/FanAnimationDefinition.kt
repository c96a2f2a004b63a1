package com.app.dxf.k23

/** Декларативная анимация вентилятора: изображение в остановленном состоянии, основание, вращающаяся крыльчатка, ступица и точка вращения [pivot]. */
data class FanAnimationDefinition(
    val stoppedImage: String,
    val baseImage: String,
    val fanImage: String,
    val hubImage: String,
    val pivot: Vec2,
)
