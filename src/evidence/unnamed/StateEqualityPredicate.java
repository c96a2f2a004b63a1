/*
 * Predicate that reports whether its argument equals the value captured at construction, as judged
 * by ValueEquality.equal.
 */
package unnamed;

public final class StateEqualityPredicate extends OneArgLambda implements UnaryFunction {
    final Object $stateForContent;

    public StateEqualityPredicate(Object stateForContent) {
        super(1);
        this.$stateForContent = stateForContent;
    }

    @Override
    public final Object invoke(Object obj) {
        return ValueEquality.equal(obj, this.$stateForContent);
    }
}
