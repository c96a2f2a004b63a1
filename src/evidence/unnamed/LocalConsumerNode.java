/*
 * A modifier node that can read composition locals and holds a two-argument function in its
 * mutable provider field.
 */
package unnamed;

import androidx.compose.ui.node.CompositionLocalConsumerModifierNode;
import androidx.compose.ui.node.DelegatingNode;

public final class LocalConsumerNode extends DelegatingNode
        implements CompositionLocalConsumerModifierNode {
    public TwoArgFunction provider;
}
