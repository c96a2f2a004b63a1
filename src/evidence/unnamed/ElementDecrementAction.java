/*
 * Subtracts each incoming Float from the shared holder's element in place, passes the new value to
 * the callback and returns the Unit value; for example, element 5 and input 2 leave 3 and call
 * back with 3.
 */
package unnamed;

public final class ElementDecrementAction implements OneArgFunction {
    public final int type;
    public final FloatHolder target;
    public final OneArgFunction callback;

    public ElementDecrementAction(FloatHolder target, OneArgFunction callback, int type) {
        this.type = type;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        float floatValue = (Float) obj;
        switch (this.type) {
            case 0:
                this.callback.invoke(this.target.element -= floatValue);
                return UnitResult.INSTANCE;
            default:
                this.callback.invoke(this.target.element -= floatValue);
                return UnitResult.INSTANCE;
        }
    }
}
