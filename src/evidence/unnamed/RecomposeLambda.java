/*
 * A two-argument callback that re-renders content through the renderer with the given composer and
 * returns the unit result. Both case indices take the same path.
 */
package unnamed;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

public final class RecomposeLambda implements FocusChangeListener {
    public final int caseIndex;
    public final ContentRenderer renderer;
    public final NoArgCallback content;
    public final int changed;

    public RecomposeLambda(ContentRenderer renderer, NoArgCallback content, int changed, int caseIndex) {
        this.caseIndex = caseIndex;
        this.renderer = renderer;
        this.content = content;
        this.changed = changed;
    }

    @Override // unnamed.FocusChangeListener
    public final Object invoke(Object composerObj, Object flagsObj) {
        UnitResult unitResult = UnitResult.INSTANCE;
        ((Integer) flagsObj).intValue();
        switch (this.caseIndex) {
            case 0:
                // changed | 1 sets the low bit before updateChangedFlags. For example, changed 6
                // becomes 7.
                this.renderer.render(this.content, (Composer) composerObj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return unitResult;
            default:
                this.renderer.render(this.content, (Composer) composerObj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return unitResult;
        }
    }
}
