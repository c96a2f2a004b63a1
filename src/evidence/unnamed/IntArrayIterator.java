/*
 * Walks an int array from index 0 upward, returning one element per nextInt call.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntArrayIterator extends IntIteratorBase {
    public final int[] array;
    public int index;

    public IntArrayIterator(int[] array) {
        this.array = array;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.array.length;
    }

    @Override // unnamed.IntIteratorBase
    public final int nextInt() {
        // index moves forward before the read. When the read goes past the end, index is stepped
        // back, so a failed call leaves it at array.length and hasNext stays false.
        try {
            int i = this.index;
            this.index = i + 1;
            return this.array[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            this.index--;
            throw new NoSuchElementException(e.getMessage());
        }
    }
}
