/*
 * Abstract Compose modifier node implementing ParentDataModifierNode, adding no members of its
 * own.
 */
package unnamed;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.node.ParentDataModifierNode;

public abstract class ParentDataModifierNodeBase extends Modifier.Node implements ParentDataModifierNode {
}
