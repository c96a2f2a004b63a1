package com.app.dxf.ui;

import unnamed.ValueCallback;

/**
 * Casts its argument to a ComponentGroup and returns the drawer's group key.
 */
public final class ComponentGroupLambda implements ValueCallback {
    @Override public final Object invoke(Object group) { return ComponentDrawerKt.groupKey((ComponentGroup) group); }
}
