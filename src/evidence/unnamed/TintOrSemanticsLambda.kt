/*
 * One function object serves two callers, chosen by variant. Each branch casts its argument to the
 * type that branch expects, so a mismatched pair throws ClassCastException.
 */
package unnamed

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Variant 0 draws a handle image tinted with [color]; any other variant sets cursor handle
 * semantics at [color]'s packed position.
 */
class TintOrSemanticsLambda(val color: Color, val variant: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                val scope = p1 as CacheDrawScope
                // The radius is half the cache width: a 48-pixel-wide area gives 24.
                val radius = scope.size.width / 2f
                // The bitmap and tint are built in the cache block, so draws reuse them until
                // Compose rebuilds the cache, for example on a size change.
                val bufferBitmap = scope.createBitmapBuffer(radius)
                val tintFilter = ColorFilter.tint(color)
                return scope.onDrawWithContent(
                    DrawWithTint(radius, bufferBitmap, tintFilter, 0)
                )
            }
            else -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver[SelectionHandleDefaults.selectionHandleInfoKey] =
                    SelectionHandleInfo(
                        handle = HandleKind.Cursor,
                        position = color,
                        anchor = HandleAnchor.Middle,
                        visible = true
                    )
                // The function type must return a value, so the semantics branch yields Unit.
                return Unit
            }
        }
    }
}
