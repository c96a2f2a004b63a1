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
            int start = TextRange.getStart_impl(editingBuffer.getSelection());
            editingBuffer.replaceRange("", Math.max(0, start - before), start);
        }
        // Read after the deletion above, so the end is where the selection is now. Long arithmetic
        // keeps a huge after length from overflowing; it deletes to the end of the text.
        int end = TextRange.getEnd_impl(editingBuffer.getSelection());
        int deleteEnd = after > 0 ? (int) Math.min((long) end + after, editingBuffer.getLength()) : end;
        editingBuffer.replaceRange("", Math.min(end, deleteEnd), Math.max(end, deleteEnd));
        return UnitResult.INSTANCE;
    }
}
