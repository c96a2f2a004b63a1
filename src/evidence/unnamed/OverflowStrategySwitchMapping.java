/*
 * Maps OverflowStrategy ordinals to switch case numbers: ordinal 0 maps to 1, 2 to 2, and 1 to 3.
 * Any other ordinal stays 0.
 */
package unnamed;

public abstract class OverflowStrategySwitchMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[OverflowStrategy.values().length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[1] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
