/*
 * Turns handwriting gesture input into Compose edit commands sent to an EditCommandSink, and maps
 * an int granularity code to a TextGranularity.
 */
package unnamed;

import android.view.inputmethod.HandwritingGesture;

import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextGranularity;
import androidx.compose.ui.text.TextRange;
import androidx.compose.ui.text.input.CommitTextCommand;
import androidx.compose.ui.text.input.DeleteSurroundingTextCommand;
import androidx.compose.ui.text.input.EditCommand;
import androidx.compose.ui.text.input.SetSelectionCommand;

public abstract class TextEditingGestures {
    /**
     * Returns 3 without sending anything when the gesture has no fallback text; otherwise it
     * commits that text with cursor position 1 and returns 5.
     */
    public static int commitFallbackText(HandwritingGesture handwritingGesture, EditCommandSink commandSink) {
        String fallbackText = handwritingGesture.getFallbackText();
        if (fallbackText == null) {
            return 3;
        }
        commandSink.invoke(new CommitTextCommand(fallbackText, 1));
        return 5;
    }

    public static void setCursor(SelectionState selectionState, long offset) {
        if (TextRange.getCollapsed_impl(offset)) {
            selectionState.getClass();
            throw null;
        }
        selectionState.updateSelection(offset);
        throw null;
    }

    public static void deleteSurroundingAtCursor(long range, AnnotatedString annotatedString, boolean adjust, EditCommandSink commandSink) {
        if (adjust) {
            range = SelectionUtils.adjustOffsetY(annotatedString, range);
        }
        SetSelectionCommand setSelectionCommand = new SetSelectionCommand(TextRange.getEnd_impl(range), TextRange.getEnd_impl(range));
        int length = TextRange.getLength_impl(range);
        // Both commands go as one batch: the cursor collapses at the range end, then length
        // characters before it are deleted. For example, range 4 to 9 puts the cursor at 9 and
        // removes 5 characters.
        EditCommand[] commands = {setSelectionCommand, new DeleteSurroundingTextCommand(length, 0)};
        commandSink.invoke(new EditCommandBatch(commands));
    }

    public static int toTextGranularity(int granularity) {
        // Code 1 maps to Word granularity; any other code maps to Character.
        if (granularity != 1) {
            if (granularity != 2) {
                return TextGranularity.Companion.getCharacter_DRrd7Zo();
            }
            return TextGranularity.Companion.getCharacter_DRrd7Zo();
        }
        return TextGranularity.Companion.getWord_DRrd7Zo();
    }
}
