/*
 * Builds a DelegatableNode from a NodeContext, and redeclares hashCode.
 */
package unnamed;

import androidx.compose.ui.node.DelegatableNode;

public interface NodeFactory extends NodeFactoryBase {
    DelegatableNode create(NodeContext context);

    @Override
    int hashCode();
}
