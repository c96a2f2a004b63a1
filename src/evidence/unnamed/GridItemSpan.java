package unnamed;

/**
 * Equality, hash and text all depend only on the packed long. Two spans with the same bits are
 * interchangeable.
 */
public final class GridItemSpan {
    public final long packedValue;

    public GridItemSpan(long value) {
        this.packedValue = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof GridItemSpan)) return false;
        GridItemSpan otherSpan = (GridItemSpan) other;
        long value = otherSpan.packedValue;
        return this.packedValue == value;
    }

    @Override
    public final int hashCode() {
        long value = this.packedValue;
        // Matches equals: equal packed values always give equal hashes.
        return Long.hashCode(value);
    }

    @Override
    public final String toString() {
        long value = this.packedValue;
        return "GridItemSpan(packedValue=" + value + ")";
    }
}
