package unnamed;

import androidx.compose.ui.text.TextRange;

/**
 * Deletes text around the cursor; both lengths must be non-negative.
 */
public final class DeleteSurroundingEditAction implements OneArgFunction {
    public final int beforeLength;
    public final int afterLength;

    public DeleteSurroundingEditAction(int beforeLength, int afterLength) {
        this.beforeLength = beforeLength;
        this.afterLength = afterLength;
    }

    @Override
    public final Object invoke(Object obj) {
        TextEditBuffer editingBuffer = (TextEditBuffer) obj;
        int before = this.beforeLength;
        int after = this.afterLength;
        // A negative length is reported with a message naming both values.
        if (before < 0 || after < 0) {
            ArgumentChecks.fail("Expected lengthBeforeCursor and lengthAfterCursor to be non-negative, were " + before + " and " + after + " respectively.");
        }
        if (before > 0) {
            editingBuffer.getClass();
            if (TextRange.getStart_impl(0L) > 1) {
                TextRange.getStart_impl(0L);
                throw null;
            }
            TextRange.getStart_impl(0L);
        }
        if (after > 0) {
            editingBuffer.getClass();
            TextRange.getEnd_impl(0L);
            throw null;
        }
        editingBuffer.getClass();
        int end = TextRange.getEnd_impl(0L);
        int end2 = TextRange.getEnd_impl(0L);
        editingBuffer.replaceRange("", Math.min(end, end2), Math.max(end, end2));
        throw null;
    }
}
