/*
 * Runs the builder callback on itself during construction, so anything the builder adds lands in
 * intervals, which c returns.
 */
package unnamed;

public final class LazyListBuilder extends androidx.compose.foundation.lazy.layout.b implements ListContentScope {
    public final IntervalStateHolder stateHolder = new IntervalStateHolder(this);
    public final IntervalList intervals = new IntervalList();
    public static final KeyLambda itemKeyFactory = new KeyLambda(29);

    public LazyListBuilder(ValueCallback builder) {
        // Field initializers have already run here, so stateHolder and intervals exist when the
        // builder uses this.
        builder.invoke(this);
    }

    @Override
    public final IntervalList c() {
        return this.intervals;
    }
}
