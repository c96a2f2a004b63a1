/*
 * No-argument callback that stores four untyped captures and a kind, then casts them in invoke to
 * the types that one of two home-screen handlers expects.
 */
package com.app.dxf.ui;

import android.content.Context;
import android.view.View;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;

import unnamed.NoArgCallback;
import unnamed.ValueCallback;

public final class HomeNavLambda implements NoArgCallback {
    /**
     * The field names fit only kind 0. For any other kind, host holds a Context, item a
     * SubjectCard, onClick a MutableState and onDismiss a MutableIntState.
     */
    public final int kind; public final Object host; public final Object item; public final Object onClick; public final Object onDismiss;
    public HomeNavLambda(Object host, Object item, Object onClick, Object onDismiss, int kind) { this.kind = kind; this.host = host; this.item = item; this.onClick = onClick; this.onDismiss = onDismiss; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return HomeScreenKt.onBottomNavClick((View) host, (BottomNavItem) item, (ValueCallback) onClick, (NoArgCallback) onDismiss);
            default: return HomeScreenKt.subjectCardLaunch((Context) host, (SubjectCard) item, (MutableState) onClick, (MutableIntState) onDismiss);
        }
    }
}
