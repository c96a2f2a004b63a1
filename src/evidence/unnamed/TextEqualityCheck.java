/*
 * Reports whether a holder's current text equals the text of its latest layout result. Cases 0 and
 * 1 return false for a null holder and otherwise hand off to a new case-2 check. Case 2 reads the
 * holder directly.
 */
package unnamed;

import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextLayoutInput;
import androidx.compose.ui.text.TextLayoutResult;

public final class TextEqualityCheck implements NoArgCallback {
    public final int caseIndex;
    public final TextFieldHolder holder;

    public TextEqualityCheck(TextFieldHolder holder, int caseIndex) {
        this.caseIndex = caseIndex;
        this.holder = holder;
    }

    @Override // unnamed.NoArgCallback
    public final Object invoke() {
        boolean equal = false;
        switch (this.caseIndex) {
            case 0:
                // A null holder gives false here, because case 2 dereferences holder without
                // checking it.
                if (this.holder != null) {
                    equal = ((Boolean) new TextEqualityCheck(this.holder, 2).invoke()).booleanValue();
                }
                return Boolean.valueOf(equal);
            case 1:
                if (this.holder != null) {
                    equal = ((Boolean) new TextEqualityCheck(this.holder, 2).invoke()).booleanValue();
                }
                return Boolean.valueOf(equal);
            default:
                AnnotatedString annotatedString = this.holder.text;
                // The layout result may be null. Then, or when it has no layout input, layoutText
                // is null and the text is compared against null.
                TextLayoutResult textLayoutResult = (TextLayoutResult) this.holder.layoutResult.getValue();
                TextLayoutInput textLayoutInput;
                AnnotatedString layoutText;
                if (textLayoutResult != null && (textLayoutInput = textLayoutResult.getLayoutInput()) != null) {
                    layoutText = textLayoutInput.getText();
                } else {
                    layoutText = null;
                }
                // Uses CommonUtils.areEqual, so a null on either side goes through that helper
                // instead of a direct equals call.
                return Boolean.valueOf(CommonUtils.areEqual(annotatedString, layoutText));
        }
    }
}
