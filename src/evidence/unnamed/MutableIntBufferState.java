/*
 * Integer state backed by a shared buffer. getValue reads the newest buffered item, and increment
 * emits that value plus delta, each under the object's lock.
 */
package unnamed;

public final class MutableIntBufferState extends SharedValueBuffer implements ValueStateFlow {
    public MutableIntBufferState(int replay, int bufferCapacity, OverflowStrategy overflowStrategy) {
        super(replay, bufferCapacity, overflowStrategy);
    }

    @Override
    public final Object getValue() {
        Integer value;
        synchronized (this) {
            Object[] buffer = this.buffer;
            long head = this.head();
            // The index reduces to head + bufferSize - 1 and is wrapped by masking with length -
            // 1, which needs a power-of-two buffer length. For example, head 5, size 3, length 8
            // gives slot 7.
            value = ((Number) buffer[(int) (this.replayIndex + (int) (head + this.bufferSize - this.replayIndex) - 1L) & (buffer.length - 1)]).intValue();
        }
        return value;
    }

    public final void increment(int delta) {
        synchronized (this) {
            Object[] buffer = this.buffer;
            long head = this.head();
            // The read and tryEmit share one synchronized block, so no other locked read or
            // increment on this object runs between them.
            tryEmit(((Number) buffer[(int) (this.replayIndex + (int) (head + this.bufferSize - this.replayIndex) - 1L) & (buffer.length - 1)]).intValue() + delta);
        }
    }
}
