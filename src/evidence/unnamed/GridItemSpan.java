/*
 * Wraps one packed long as a value type: two spans are equal exactly when their packed values
 * match, the hash comes from that long, and toString prints it.
 */
package unnamed;

public final class GridItemSpan {
    public final long packedValue;

    public GridItemSpan(long value) {
        this.packedValue = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof GridItemSpan)) return false;
        GridItemSpan otherSpan = (GridItemSpan) other;
        return this.packedValue == otherSpan.packedValue;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.packedValue);
    }

    @Override
    public final String toString() {
        return "GridItemSpan(packedValue=" + this.packedValue + ")";
    }
}
