/*
 * A two-argument callback that forwards the captured screen arguments, the composer and an int
 * flag to K23ScreenKt. Variant 0 calls k23Screen, any other variant calls k23ScreenContent, and
 * the result is returned unchanged.
 */
package unnamed;

import androidx.compose.runtime.Composer;

import com.app.dxf.ui.K23ScreenKt;

public final class ScreenContentLambda implements FocusChangeListener {
    public final int variant;
    public final String subjectId;
    public final String assetRoot;
    /**
     * A nullable boxed value, passed on without unboxing.
     */
    public final Integer supplyVoltage;
    public final NoArgCallback onBack;
    /**
     * changed and defaultMask pass through unchanged ahead of the composer and are not combined
     * with flagsObj here.
     */
    public final int changed;
    public final int defaultMask;

    public ScreenContentLambda(String subjectId, String assetRoot, Integer supplyVoltage, NoArgCallback onBack, int changed, int defaultMask, int variant) {
        this.variant = variant;
        this.subjectId = subjectId;
        this.assetRoot = assetRoot;
        this.supplyVoltage = supplyVoltage;
        this.onBack = onBack;
        this.changed = changed;
        this.defaultMask = defaultMask;
    }

    @Override // unnamed.FocusChangeListener
    public final Object invoke(Object composerObj, Object flagsObj) {
        switch (this.variant) {
            case 0:
                // flagsObj must be a non-null Integer. Its int value is passed last, after the
                // composer.
                return K23ScreenKt.k23Screen(this.subjectId, this.assetRoot, this.supplyVoltage, this.onBack, this.changed, this.defaultMask, (Composer) composerObj, ((Integer) flagsObj).intValue());
            default:
                // Takes the same arguments in the same order as variant 0, including the unboxed
                // flagsObj.
                return K23ScreenKt.k23ScreenContent(this.subjectId, this.assetRoot, this.supplyVoltage, this.onBack, this.changed, this.defaultMask, (Composer) composerObj, ((Integer) flagsObj).intValue());
        }
    }
}
