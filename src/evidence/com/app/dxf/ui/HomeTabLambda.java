/*
 * One-argument callback that shares one held state between two handlers chosen by kind.
 */
package com.app.dxf.ui;

import androidx.compose.runtime.MutableState;

import unnamed.ValueCallback;

public final class HomeTabLambda implements ValueCallback {
    public final int kind; public final MutableState state;
    public HomeTabLambda(MutableState state, int kind) { this.kind = kind; this.state = state; }
    /**
     * Kind 0 casts the argument to a SubjectCard, and any other kind casts it to an AppTab. A
     * different type throws.
     */
    @Override public final Object invoke(Object p1) {
        switch (kind) {
            case 0: return HomeScreenKt.subjectCardSelection(state, (SubjectCard) p1);
            default: return HomeScreenKt.lowVoltageTabChange(state, (AppTab) p1);
        }
    }
}
