package unnamed;

import androidx.compose.runtime.Composer;

import com.app.dxf.ui.K23ScreenKt;

/**
 * This two-argument callback takes a Composer and an Integer. Variant 0 calls k23Screen and any
 * other variant calls k23ScreenContent, both with the same captured values.
 */
public final class ScreenContentLambda implements FocusChangeListener {
    public final int variant;
    public final String primaryText;
    public final String secondaryText;
    public final Integer optionalNumber;
    public final NoArgCallback callback;
    public final int primaryValue;
    public final int secondaryValue;

    public ScreenContentLambda(String str, String str2, Integer integer, NoArgCallback noArgCallback, int i, int i2, int i3) {
        this.variant = i3;
        this.primaryText = str;
        this.secondaryText = str2;
        this.optionalNumber = integer;
        this.callback = noArgCallback;
        this.primaryValue = i;
        this.secondaryValue = i2;
    }

    @Override // unnamed.FocusChangeListener
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                // obj2 must be a non-null Integer. Its int value is passed last, after the
                // composer.
                return K23ScreenKt.k23Screen(this.primaryText, this.secondaryText, this.optionalNumber, this.callback, this.primaryValue, this.secondaryValue, composer, ((Integer) obj2).intValue());
            default:
                Composer composer2 = (Composer) obj;
                return K23ScreenKt.k23ScreenContent(this.primaryText, this.secondaryText, this.optionalNumber, this.callback, this.primaryValue, this.secondaryValue, composer2, ((Integer) obj2).intValue());
        }
    }
}
