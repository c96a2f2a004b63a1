/*
 * Measures a single child at a fixed fraction of the incoming maximum size and then reports the
 * child's own size, placing it at the top-left corner. The fraction is applied only on an axis
 * that is bounded and that the orientation allows. Any other axis passes its constraints through
 * unchanged.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints

/** Sizes the child to [fraction] of the bounded max constraints along the axes [orientation] allows. */
class FractionSizeNode() : Modifier.Node(), LayoutModifierNode {
    /**
     * Must be assigned before the first measure pass, or reading it throws.
     */
    lateinit var orientation: gv
    var fraction: Float = 0f

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val minWidth: Int
        val maxWidth: Int

        // Any orientation other than Vertical scales width, so both axes scale for any value that
        // is neither Horizontal nor Vertical.
        if (constraints.hasBoundedWidth && orientation != gv.Vertical) {
            // For example, maxWidth 400 and fraction 0.5 round to 200. The coerceIn clamps a
            // fraction above 1 down to maxWidth and lifts a tiny result up to minWidth.
            val width = Math.round(constraints.maxWidth * fraction)
                .coerceIn(constraints.minWidth, constraints.maxWidth)
            minWidth = width
            maxWidth = width
        } else {
            minWidth = constraints.minWidth
            maxWidth = constraints.maxWidth
        }

        val minHeight: Int
        val maxHeight: Int

        if (constraints.hasBoundedHeight && orientation != gv.Horizontal) {
            val height = Math.round(constraints.maxHeight * fraction)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            minHeight = height
            maxHeight = height
        } else {
            minHeight = constraints.minHeight
            maxHeight = constraints.maxHeight
        }

        // Equal min and max on a scaled axis force the child to exactly that size.
        val placeable = measurable.measure(Constraints(minWidth, maxWidth, minHeight, maxHeight))

        return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}
