/*
 * No-argument callback that holds a callback and a subject card and, chosen by kind, passes both
 * to one of two home-screen handlers.
 */
package com.app.dxf.ui;

import unnamed.NoArgCallback;
import unnamed.ValueCallback;

public final class HomeCardActionLambda implements NoArgCallback {
    public final int kind; public final ValueCallback callback; public final SubjectCard card;
    public HomeCardActionLambda(ValueCallback callback, SubjectCard card, int kind) { this.kind = kind; this.callback = callback; this.card = card; }
    /**
     * Kind 0 goes to the subject-card handler, and every other value goes to the project-card
     * action.
     */
    @Override public final Object invoke() { switch (kind) { case 0: return HomeScreenKt.homeSubjectCard(callback, card); default: return HomeScreenKt.homeProjectCardAction(callback, card); } }
}
