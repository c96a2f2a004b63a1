/*
 * Builds CornerSizes from four corners in the order top-start, top-end, bottom-end, bottom-start,
 * using dp values or a shared default.
 */
package unnamed;

import androidx.compose.ui.unit.Dp;

public abstract class RoundedCornerShapes {
    public static final CornerSizes DefaultShape;

    static {
        // One FixedCornerSize(50.0f) instance is shared by all four corners of the default shape.
        FixedCornerSize fixedCornerSize = new FixedCornerSize(50.0f);
        DefaultShape = new CornerSizes(fixedCornerSize, fixedCornerSize, fixedCornerSize, fixedCornerSize);
    }

    public static final CornerSizes uniformShape(float size) {
        // A single DpCornerSize instance is reused for all four corners.
        DpCornerSize dpCornerSize = new DpCornerSize(size);
        return new CornerSizes(dpCornerSize, dpCornerSize, dpCornerSize, dpCornerSize);
    }

    public static final CornerSizes fourCornerShape(float topStart, float topEnd, float bottomEnd, float bottomStart) {
        return new CornerSizes(new DpCornerSize(topStart), new DpCornerSize(topEnd), new DpCornerSize(bottomEnd), new DpCornerSize(bottomStart));
    }

    /**
     * Both bottom corners are zero dp, so only the top corners are rounded.
     */
    public static CornerSizes topCornersShape(float topStart, float topEnd) {
        return fourCornerShape(topStart, topEnd, Dp.constructor_impl(0), Dp.constructor_impl(0));
    }
}
