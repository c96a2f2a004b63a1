/*
 * Static helpers for appending values to a StringBuilder, building serial descriptors, finding a
 * view's parent, testing a key event flag and wrapping named values, plus an abstract state hook
 * for subclasses.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import java.io.IOException;

public abstract class ViewHelpers {
    /**
     * A transform takes priority over the type checks and must return a CharSequence. Without one,
     * null appends as "null", a Character appends as one char and anything else goes through
     * toString.
     */
    public static void appendValue(StringBuilder sb, Object value, OneArgFunction transform) throws IOException {
        if (transform != null) {
            sb.append((CharSequence) transform.invoke(value));
        } else if (value == null || (value instanceof CharSequence)) {
            sb.append((CharSequence) value);
        } else if (value instanceof Character) {
            sb.append(((Character) value).charValue());
        } else {
            sb.append(value.toString());
        }
    }

    public static NamedTypeDescriptor createDescriptor(String name, TypeDescriptor[] typeParameters) {
        // A blank name is reported, and null is returned if reporting returns; otherwise the
        // element count comes from a fresh DescriptorBuilder for the name.
        if (!StringUtil.isBlank(name)) {
            DescriptorBuilder descriptorBuilder = new DescriptorBuilder(name);
            return new NamedTypeDescriptor(name, SerialKinds.CLASS, descriptorBuilder.elementNames.size(), ArrayUtil.asList(typeParameters), descriptorBuilder);
        }
        ErrorReporter.report("Blank serial names are prohibited");
        return null;
    }

    public static final ViewParent findViewParent(View view) {
        view.getClass();
        ViewParent parent = view.getParent();
        // When the view has no parent, a view tag may supply one; a tag that is not a ViewParent
        // gives null.
        if (parent != null) {
            return parent;
        }
        Object tag = view.getTag(2131034227);
        if (tag instanceof ViewParent) {
            return (ViewParent) tag;
        }
        return null;
    }

    public static final boolean isFlag2Set(KeyEvent keyEvent) {
        return (keyEvent.getFlags() & 2) == 2;
    }

    public void onStateChanged(boolean z) {
    }

    /**
     * NamedValue takes the name first, the reverse of this method's order.
     */
    public static final NamedValue createNamedValue(Object value, String name) {
        return new NamedValue(name, value);
    }

    public abstract void applyState(boolean enabled);
}
