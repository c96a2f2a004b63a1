/*
 * Bound function reference that, on each call, unboxes the Velocity into its packed long and
 * launches a FlingCoroutine for the bound FlingReceiver in that receiver's node coroutine scope.
 * It returns UnitResult.UNIT right after launching, without waiting for the fling work to finish.
 */
package unnamed;

import androidx.compose.ui.unit.Velocity;

public final class PostFlingHandler extends BoundReference implements TwoArgLambda {
    @Override
    public final Object invoke(Object velocityObj, Object continuationObj) {
        Velocity velocityBox = (Velocity)velocityObj;

        long packedValue = velocityBox.unbox_impl();
        SuspendContinuation continuation = (SuspendContinuation)continuationObj;

        FlingReceiver flingReceiver = (FlingReceiver)this.receiver;
        FlingCoroutine coroutine = new FlingCoroutine(flingReceiver, packedValue, null);
        Coroutines.launchIn(flingReceiver.node.getCoroutineScope(), null, coroutine, 3);

        return UnitResult.UNIT;
    }

    public PostFlingHandler(int arity, int flags, Class owner, Object receiver, String name, String signature) {
        super(arity, flags, owner, receiver, name, signature);
    }
}
