/*
 * Bundles captured values into one one-argument callback whose kind field picks which of two
 * static handlers receives them. Kind 0 treats the captures as a context, a subject card and two
 * states, and passes the argument as a String. Every other kind treats them as a callback, an
 * object reference and two states, and passes the argument as an Offset.
 */
package com.app.dxf.ui;

import android.content.Context;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.geometry.Offset;

import unnamed.ObjectRef;
import unnamed.ValueCallback;

public final class BoardCanvasLambda implements ValueCallback {
    /**
     * Both kinds share this loosely typed layout, and the casts run only in invoke, so a wrong
     * capture throws ClassCastException when the callback is called, not when it is built.
     */
    public final int kind; public final Object source; public final Object subject; public final State state; public final State intState;
    public BoardCanvasLambda(Object source, Object subject, State state, State intState,  int kind) { this.kind = kind; this.source = source; this.subject = subject; this.state = state; this.intState = intState; }
    @Override public final Object invoke(Object p1) {
        switch (kind) {
            case 0: return HomeScreenKt.subjectHomeAction((Context) source, (SubjectCard) subject, (MutableState) state, (MutableIntState) intState, (String) p1);
            default: return K23ScreenKt$K23BoardCanvas$2$5$1.dispatchDeviceClick((ValueCallback) source, (ObjectRef) subject, state, intState, (Offset) p1);
        }
    }
}
