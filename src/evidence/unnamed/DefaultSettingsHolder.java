/*
 * Builds one shared Settings instance when the class loads, from a new SettingsBuilder left in its
 * initial state.
 */
package unnamed;

public abstract class DefaultSettingsHolder {
    public static final Settings defaults;

    static {
        SettingsDefaults settingsDefaults = SettingsDefaults.instance;
        SettingsBuilder builder = new SettingsBuilder();
        defaults = new Settings(builder);
    }
}
