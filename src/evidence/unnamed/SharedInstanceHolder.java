/*
 * Final InstanceBase subclass with one volatile static field for a shared instance.
 */
package unnamed;

public final class SharedInstanceHolder extends InstanceBase {
    public static volatile SharedInstanceHolder instance;
}
