/*
 * Callback with no arguments whose invoke returns an Object.
 */
package unnamed;

public interface ObjectSupplier extends CallbackBase {
    Object invoke();
}
