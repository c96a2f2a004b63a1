/*
 * One-argument callback whose kind chooses between two static handlers for a single captured
 * receiver.
 */
package com.app.dxf.ui;

import androidx.compose.runtime.MutableFloatState;

import com.app.dxf.k23.DeviceDefinition;

import unnamed.ValueCallback;

public final class DeviceDialogLambda implements ValueCallback {
    public final int kind; public final Object receiver;
    public DeviceDialogLambda(Object receiver, int kind) { this.kind = kind; this.receiver = receiver; }
    /**
     * Kind 0 needs a MutableFloatState receiver and a Float argument, and any other kind needs an
     * AssetImageStore and a DeviceDefinition. A wrong pairing throws on call.
     */
    @Override public final Object invoke(Object p1) {
        switch (kind) {
            case 0: return AppDialogsKt$UpdateDialog$4$1$1.updateFloatState((MutableFloatState) receiver, (Float) p1);
            default: return K23ScreenKt.loadDeviceBitmap((AssetImageStore) receiver, (DeviceDefinition) p1);
        }
    }
}
