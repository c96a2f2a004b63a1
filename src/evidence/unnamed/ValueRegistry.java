/*
 * Keyed store of values with per-key listener maps. setValue writes the value and then pushes it
 * first to the setter listener and then to the change listener registered under that key, if any.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ValueRegistry {
    public final Map values;
    public final Map defaults;
    public final Map setterListeners;
    public final Map changeListeners;
    public final Object saveHandler;

    public ValueRegistry(Map values) {
        // The given map is copied, so later changes to the caller's map don't reach the registry.
        // The other constructor keeps the maps it receives as they are.
        this.values = new LinkedHashMap(values);
        this.defaults = new LinkedHashMap();
        this.setterListeners = new LinkedHashMap();
        this.changeListeners = new LinkedHashMap();
        this.saveHandler = new DelegateCallback(this, 2);
    }

    public void setValue(String key, Object value) {
        this.values.put(key, value);
        // Keys without a listener are skipped. A registered listener must also be an
        // ObservableValue, or the cast fails.
        ValueObserver setterObserver = (ValueObserver) this.setterListeners.get(key);
        if (setterObserver != null) {
            ((ObservableValue) setterObserver).update(value);
        }
        ValueObserver changeObserver = (ValueObserver) this.changeListeners.get(key);
        if (changeObserver != null) {
            ((ObservableValue) changeObserver).update(value);
        }
    }

    public ValueRegistry(Map values, Map defaults, Map setterListeners, Map changeListeners, Map saveHandler, boolean ignored) {
        this.values = values;
        this.defaults = defaults;
        this.setterListeners = setterListeners;
        this.changeListeners = changeListeners;
        this.saveHandler = saveHandler;
    }
}
