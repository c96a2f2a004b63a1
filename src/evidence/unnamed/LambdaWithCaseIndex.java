/*
 * Each static instance fixes a case number, and invoke runs the matching branch on its single
 * argument. Branches build enter/exit content transforms, convert colors and transform origins to
 * and from vectors, supply fixed specs or zero sizes, read view and resource state, or name an
 * inspector entry.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.TransformOrigin;
import androidx.compose.ui.graphics.TransformOriginKt;
import androidx.compose.ui.graphics.colorspace.ColorSpaces;
import androidx.compose.ui.platform.InspectorInfo;
import androidx.compose.ui.unit.IntSize;

// Bundles several small one-argument lambdas; caseIndex selects which one runs.
public final class LambdaWithCaseIndex extends LambdaBase implements ValueCallback {
    /**
     * The second constructor argument is what picks the branch in invoke, and every static here
     * uses arity 1.
     */
    public static final LambdaWithCaseIndex contentTransform = new LambdaWithCaseIndex(1, 0);
    public static final LambdaWithCaseIndex vectorToTransformOrigin = new LambdaWithCaseIndex(1, 10);
    public static final LambdaWithCaseIndex springSpecFactory = new LambdaWithCaseIndex(1, 11);
    public static final LambdaWithCaseIndex zeroIntSize = new LambdaWithCaseIndex(1, 12);
    public static final LambdaWithCaseIndex zeroIntSizeAlternate = new LambdaWithCaseIndex(1, 13);
    public static final LambdaWithCaseIndex defaultTransitionFactory = new LambdaWithCaseIndex(1, 14);
    public static final LambdaWithCaseIndex nullResult = new LambdaWithCaseIndex(1, 15);
    public static final LambdaWithCaseIndex isNightMode = new LambdaWithCaseIndex(1, 16);
    public static final LambdaWithCaseIndex parentView = new LambdaWithCaseIndex(1, 17);
    public static final LambdaWithCaseIndex savedStateOwner = new LambdaWithCaseIndex(1, 18);
    public static final LambdaWithCaseIndex identity = new LambdaWithCaseIndex(1, 1);
    public static final LambdaWithCaseIndex contentTransformAlternate = new LambdaWithCaseIndex(1, 2);
    public static final LambdaWithCaseIndex identityFallback = new LambdaWithCaseIndex(1, 3);
    public static final LambdaWithCaseIndex booleanIdentity = new LambdaWithCaseIndex(1, 4);
    public static final LambdaWithCaseIndex booleanValue = new LambdaWithCaseIndex(1, 5);
    public static final LambdaWithCaseIndex booleanValueAlternate = new LambdaWithCaseIndex(1, 6);
    public static final LambdaWithCaseIndex colorToVector = new LambdaWithCaseIndex(1, 7);
    public static final LambdaWithCaseIndex identityValue = new LambdaWithCaseIndex(1, 8);
    public static final LambdaWithCaseIndex transformOriginToVector = new LambdaWithCaseIndex(1, 9);
    public final int caseIndex;

    public LambdaWithCaseIndex(int arity, int caseIndex) {
        super(arity);
        this.caseIndex = caseIndex;
    }

    @Override // unnamed.ValueCallback
    public final Object invoke(Object obj) {
        switch (this.caseIndex) {
            case 0:
                // Enter joins enterTransition and scaledEnterTransition, each over a 220 tween.
                // Exit uses a 90 tween.
                EnterSpec enter = TransitionFactory.enterTransition(CommonUtils.tweenSpec(220, 4, null), 2).plus(TransitionFactory.scaledEnterTransition(CommonUtils.tweenSpec(220, 4, null)));
                ExitSpec exit = TransitionFactory.exitTransition(CommonUtils.tweenSpec(90, 6, null), 2);
                int duration = TransitionDefaults.durationMillis;
                return new ContentTransformSpec(enter, exit);
            case 1:
                return obj;
            case 2:
                // Same transform as case 0, built again on every call.
                EnterSpec enter2 = TransitionFactory.enterTransition(CommonUtils.tweenSpec(220, 4, null), 2).plus(TransitionFactory.scaledEnterTransition(CommonUtils.tweenSpec(220, 4, null)));
                ExitSpec exit2 = TransitionFactory.exitTransition(CommonUtils.tweenSpec(90, 6, null), 2);
                int duration2 = TransitionDefaults.durationMillis;
                return new ContentTransformSpec(enter2, exit2);
            case 3:
                return obj;
            // Cases 4 to 6 cast to Boolean, so any other argument type throws ClassCastException.
            // They return the argument unchanged.
            case 4:
                ((Boolean) obj).booleanValue();
                return obj;
            case 5:
                ((Boolean) obj).booleanValue();
                return obj;
            case 6:
                ((Boolean) obj).booleanValue();
                return obj;
            case 7:
                // The color is converted to Oklab first, so the vector holds Oklab components.
                // Alpha comes first, then red, green and blue.
                long oklab = Color.convert_vNxB06k(((Color) obj).unbox_impl(), ColorSpaces.INSTANCE.getOklab());
                float red = Color.getRed_impl(oklab);
                float green = Color.getGreen_impl(oklab);
                float blue = Color.getBlue_impl(oklab);
                float alpha = Color.getAlpha_impl(oklab);
                return new Vector4(alpha, red, green, blue);
            case 8:
                return obj;
            case 9:
                // Splits the packed origin into its x and y pivot fractions.
                long origin = ((TransformOrigin) obj).unbox_impl();
                return new Vector2(TransformOrigin.getPivotFractionX_impl(origin), TransformOrigin.getPivotFractionY_impl(origin));
            case 10:
                // Reverses case 9: v1 becomes the x pivot fraction and v2 the y.
                Vector2 vector = (Vector2) obj;
                return TransformOrigin.box_impl(TransformOriginKt.TransformOrigin(vector.v1, vector.v2));
            case 11:
                return CommonUtils.springSpec(0.0F, 0.0F, 7, null);
            // Cases 12 and 13 use the size only for the cast and always return a zero IntSize.
            case 12:
                ((IntSize) obj).unbox_impl();
                return IntSize.box_impl(IntSize.constructor_impl(0L));
            case 13:
                ((IntSize) obj).unbox_impl();
                return IntSize.box_impl(IntSize.constructor_impl(0L));
            case 14:
                // Returns the shared defaultTransition instead of building a new one.
                return TransitionFactory.defaultTransition;
            case 15:
                return null;
            case 16:
                Resources resources = (Resources) obj;
                // Masking with 48 (0x30) keeps the night bits, and 32 means night mode is on. For
                // example, uiMode 0x21 gives true and 0x11 gives false.
                return Boolean.valueOf((resources.getConfiguration().uiMode & 48) == 32);
            case 17:
                ViewParent parent = ((View) obj).getParent();
                // Only a parent that is itself a View is returned. Any other parent, or no parent,
                // gives null.
                if (parent instanceof View) {
                    return (View) parent;
                }
                return null;
            case 18:
                // A missing tag, or a tag of another type, gives null.
                Object tag = ((View) obj).getTag(R.id.view_tree_saved_state_registry_owner);
                if (tag instanceof SavedStateOwner) {
                    return (SavedStateOwner) tag;
                }
                return null;
            // Cases 19 to 21 and the default only set the inspector name and return unit. Any
            // index above 21 falls through to statusBarsPadding.
            case 19:
                ((InspectorInfo) obj).setName("matchParentSize");
                return UnitResult.INSTANCE;
            case 20:
                ((InspectorInfo) obj).setName("imePadding");
                return UnitResult.INSTANCE;
            case 21:
                ((InspectorInfo) obj).setName("navigationBarsPadding");
                return UnitResult.INSTANCE;
            default:
                ((InspectorInfo) obj).setName("statusBarsPadding");
                return UnitResult.INSTANCE;
        }
    }
}
