package com.app.dxf.k23

/** Declarative fan animation: the stopped image, the base, the turning impeller, the hub and the pivot point [pivot]. */
data class FanAnimationDefinition(
    val stoppedImage: String,
    val baseImage: String,
    val fanImage: String,
    val hubImage: String,
    val pivot: Vec2,
)
