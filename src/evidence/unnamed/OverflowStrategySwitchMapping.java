package unnamed;

public abstract class OverflowStrategySwitchMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinals are mapped to switch labels 1 to 3. Ordinals 1 and 2 swap labels, and any other
        // ordinal stays 0.
        int[] is = new int[OverflowStrategy.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
