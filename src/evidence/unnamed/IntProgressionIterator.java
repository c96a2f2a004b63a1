package unnamed;

public final class IntProgressionIterator extends IntIteratorBase {
    public final int end;
    public boolean hasNext;
    public int next;

    public final int step;

    public IntProgressionIterator(int i, int i2, int i3) {
        this.step = i3;
        this.end = i2;
        boolean z = true;
        // A range is empty when start is past end for a positive step, or before end for a zero or
        // negative step. An empty range starts exhausted with next set to end.
        if (i3 <= 0 ? i < i2 : i > i2) {
            z = false;
        }
        this.hasNext = z;
        this.next = !z ? i2 : i;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override // unnamed.IntIteratorBase
    public final int nextInt() {
        int i = this.next;
        // Iteration stops only on an exact match with end, so end must lie on the progression. The
        // last value clears hasNext instead of stepping past end.
        if (i != this.end) {
            this.next = this.step + i;
        } else {
            if (!this.hasNext) {
                CollectionErrors.noSuchElement();
                return 0;
            }
            this.hasNext = false;
        }
        return i;
    }
}
