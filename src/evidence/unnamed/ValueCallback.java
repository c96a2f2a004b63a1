/*
 * One-argument callback returning an object. DispatchLambda is one implementation.
 */
package unnamed;

public interface ValueCallback extends CallbackBase {
    Object invoke(Object obj);
}
