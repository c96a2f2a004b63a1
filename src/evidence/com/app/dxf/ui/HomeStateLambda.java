/*
 * No-argument callback that passes a held callback, subject card and state to one of two
 * home-screen handlers chosen by kind.
 */
package com.app.dxf.ui;

import androidx.compose.runtime.MutableState;

import unnamed.NoArgCallback;
import unnamed.ValueCallback;

public final class HomeStateLambda implements NoArgCallback {
    public final int kind; public final ValueCallback callback; public final SubjectCard card; public final MutableState state;
    public HomeStateLambda(ValueCallback callback, SubjectCard card, MutableState state,  int kind) { this.kind = kind; this.callback = callback; this.card = card; this.state = state; }
    /**
     * Kind 0 calls the card-callback handler, and any other value calls the open handler. The
     * fields are already typed, so nothing is cast here.
     */
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return HomeScreenKt.subjectCardCallback(callback, card, state);
            default: return HomeScreenKt.subjectCardOpen(callback, card, state);
        }
    }
}
