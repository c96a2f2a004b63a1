/*
 * Keeps two counts in one volatile int: pointers in the bits from 16 up and finished cleanups in
 * the low 16 bits. Both are changed atomically, through an AtomicIntegerFieldUpdater and through
 * Unsafe at the same field offset. The node is ready when the whole int equals getReferenceCount()
 * and a next node exists, which means no pointers remain and the cleanups equal the reference
 * count.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import sun.misc.Unsafe;

public abstract class RefCountedCleanable extends CleanupNode implements StatusMarker {
    public static final AtomicIntegerFieldUpdater<RefCountedCleanable> cleanedAndPointersUpdater = AtomicIntegerFieldUpdater.newUpdater(RefCountedCleanable.class, "cleanedAndPointers$volatile");
    public static final long cleanedAndPointersOffset;
    public final long pointer;
    private volatile int cleanedAndPointers$volatile;

    public abstract void runCleanup(int i, CoroutineContextHolder coroutineContextHolder);

    static {
        try {
            cleanedAndPointersOffset = UnsafeHolder.unsafe.objectFieldOffset(RefCountedCleanable.class.getDeclaredField("cleanedAndPointers$volatile"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public RefCountedCleanable(long pointer, RefCountedCleanable next, int pointers) {
        super(next);
        this.pointer = pointer;
        // Starts with the given pointers and no cleanups; for example, 2 pointers give 0x20000.
        this.cleanedAndPointers$volatile = pointers << 16;
    }

    @Override
    public final boolean isCleanable() {
        if (UnsafeHolder.unsafe.getIntVolatile(this, cleanedAndPointersOffset) != getReferenceCount() || getNext() == null) {
            return false;
        }
        return true;
    }

    public abstract int getReferenceCount();

    public final boolean decrementAndCheckReady() {
        // Subtracting 65536 drops one pointer; with reference count 2, 0x10002 becomes 2, and the
        // method returns true if next is set.
        if (cleanedAndPointersUpdater.addAndGet(this, -65536) != getReferenceCount() || getNext() == null) {
            return false;
        }
        return true;
    }

    public final void markCleaned() {
        // Adds one finished cleanup and removes the node once the whole int equals the reference
        // count.
        if (cleanedAndPointersUpdater.incrementAndGet(this) == getReferenceCount()) {
            remove();
        }
    }

    /**
     * Retries the compare-and-swap until one pointer is added, but returns false once the node is
     * already ready.
     */
    public final boolean tryAddPointer() {
        Unsafe unsafe;
        long offset;
        int current;
        do {
            unsafe = UnsafeHolder.unsafe;
            offset = cleanedAndPointersOffset;
            current = unsafe.getIntVolatile(this, offset);
            if (current != getReferenceCount() || getNext() == null) {
            } else {
                return false;
            }
        } while (!unsafe.compareAndSwapInt(this, offset, current, current + 65536));
        return true;
    }

    /**
     * Rethrows any Throwable unchecked through a generic cast, so the static initializer can pass
     * on a checked reflection error.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
