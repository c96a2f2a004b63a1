/*
 * Turns a drag-end event into one signed speed along the owner's axis and hands it to settle(),
 * reversing direction first when an override or right-to-left horizontal layout asks for it.
 */
package unnamed

import androidx.compose.ui.node.requireLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity

class FlingSettleLambda(
    private val owner: FlingNode,
    private val event: DragEndEvent
) {
    suspend operator fun invoke() {
        // Without an explicit override, horizontal flings are mirrored in right-to-left layouts
        val reverse = owner.reverseOverride
            ?: (owner.requireLayoutDirection() == LayoutDirection.Rtl && owner.orientation == Axis.Horizontal)
        val velocity = event.velocity * (if (reverse) -1f else 1f)
        // Only one component survives: for velocity (300, -50), a vertical owner settles with -50
        // and a horizontal one with 300.
        owner.settle(if (owner.orientation == Axis.Vertical) velocity.y else velocity.x)
    }
}
