/*
 * Yields first, first+step and so on through last inclusive, and works for both rising and falling
 * steps.
 */
package unnamed;

public final class IntProgressionIterator extends IntIteratorBase {
    public final int end;
    public boolean hasNext;
    public int next;

    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = true;
        // The range is empty when the step points the wrong way. A step of 0 or less needs first
        // >= last, and a positive step needs first <= last. For example, first 5, last 1, step 2
        // is empty.
        if (step <= 0 ? first < last : first > last) {
            notEmpty = false;
        }
        this.hasNext = notEmpty;
        this.next = !notEmpty ? last : first;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override // unnamed.IntIteratorBase
    public final int nextInt() {
        int value = this.next;
        // Reaching end exactly clears hasNext, so last must be reachable from first in whole
        // steps. For example, 1 to 7 with step 3 gives 1, 4, 7.
        if (value != this.end) {
            this.next = this.step + value;
        } else {
            // Only an empty progression gets here with hasNext already false.
            if (!this.hasNext) {
                CollectionErrors.noSuchElement();
                return 0;
            }
            this.hasNext = false;
        }
        return value;
    }
}
