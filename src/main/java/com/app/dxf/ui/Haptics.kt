/*
 * Haptic helpers route confirm, reject and tick patterns through vibratePattern. Each pattern
 * alternates off and on durations in milliseconds and plays once, since repeat is -1. Without a
 * vibrator, the view's VIRTUAL_KEY haptic is used instead.
 */
package com.app.dxf.ui

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View

/** 触感反馈：按震动模式短震，设备无震动器时退回系统触感反馈。 */
internal fun View.hapticConfirm() {
    // The pattern is no delay, a 28 ms buzz, a 50 ms pause, then a 42 ms buzz.
    vibratePattern(longArrayOf(0, 28, 50, 42))
}

internal fun View.hapticReject() {
    vibratePattern(longArrayOf(0, 70))
}

internal fun View.hapticTick() {
    vibratePattern(longArrayOf(0, 18))
}

internal fun View.vibratePattern(pattern: LongArray) {
    val vibrator = context.getSystemService(Vibrator::class.java)
    if (vibrator == null || !vibrator.hasVibrator()) {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(pattern, -1)
    }
}
