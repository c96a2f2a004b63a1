/*
 * Calling an instance runs its owner's settle() from a suspending context.
 */
package unnamed

class DelegateSuspendLambda(private val owner: SettleNode) {
    suspend operator fun invoke() {
        owner.settle()
    }
}
