/*
 * Holds selection handle constants: a height and width of 25 dp, a semantics key, and an offset
 * helper.
 */
package unnamed;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import androidx.compose.ui.unit.Dp;

public abstract class SelectionHandleDefaults {
    public static final float handleHeight = Dp.constructor_impl(25.0f);
    public static final float handleWidth = Dp.constructor_impl(25.0f);
    public static final SemanticsPropertyKey selectionHandleInfoKey = new SemanticsPropertyKey<>("SelectionHandleInfo", null, 2, null);

    /**
     * Unpacks x from the high 32 bits and y from the low 32 bits, lowers y by 1 and repacks them.
     * Masking y keeps its sign bits from reaching x, so (10, 5) becomes (10, 4).
     */
    public static final long adjustOffsetY(long offset) {
        float x = Float.intBitsToFloat((int) (offset >> 32));
        float y = Float.intBitsToFloat((int) (offset & 4294967295L)) - 1.0f;
        long xBits = Float.floatToRawIntBits(x);
        return Offset.constructor_impl(Float.floatToRawIntBits(y) & 4294967295L | xBits << 32);
    }
}
