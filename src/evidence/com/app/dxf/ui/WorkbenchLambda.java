/*
 * No-argument callback with three untyped captures whose meaning depends on kind. Kinds 0 and 1
 * pass a subject card and two states to home-screen card handlers. Any other kind passes a
 * snapshot state map, a device instance and a String to a workbench handler.
 */
package com.app.dxf.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

import com.app.dxf.k23.DeviceInstance;

import unnamed.NoArgCallback;

public final class WorkbenchLambda implements NoArgCallback {
    public final int kind; public final Object source; public final Object primary; public final Object secondary;
    public WorkbenchLambda(Object source, Object primary, Object secondary,  int kind) { this.kind = kind; this.source = source; this.primary = primary; this.secondary = secondary; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return HomeScreenKt.subjectCardClick((SubjectCard) source, (MutableState) primary, (MutableState) secondary);
            case 1: return HomeScreenKt.subjectCardAction((SubjectCard) source, (MutableState) primary, (MutableState) secondary);
            // Default catches every kind except 0 and 1, so an unexpected kind reaches this
            // handler and throws on the SnapshotStateMap cast unless source is one.
            default: return K23ScreenKt$K23Workbench$4$1.putState((SnapshotStateMap) source, (DeviceInstance) primary, (String) secondary);
        }
    }
}
