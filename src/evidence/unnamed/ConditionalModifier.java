/*
 * Appends the element built from modifierBlock to the chain when condition is true; otherwise
 * appends the empty Modifier, leaving the chain as it was.
 */
package unnamed;

import androidx.compose.ui.Modifier;

public abstract class ConditionalModifier {
    public static final Modifier applyIf(Modifier modifier, boolean condition, ModifierBlock modifierBlock) {
        Modifier element;
        if (condition) {
            element = new ConditionalModifierElement(modifierBlock);
        } else {
            element = Modifier.Companion;
        }
        return modifier.then(element);
    }
}
