/*
 * A map entry whose value cannot be replaced and which also carries previous and next links, so
 * entries can be chained in a doubly linked list by the code that holds them. equals and hashCode
 * follow the Map.Entry rules over key and value, and both call methods on key and value, so these
 * must not be null.
 */
package unnamed;

import java.util.Map;

public final class LinkedEntry implements Map.Entry {
    public final EntryValue value;
    public final EntryKey key;
    public LinkedEntry previous;
    public LinkedEntry next;

    public LinkedEntry(EntryKey key, EntryValue value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            return true;
        }
        // Only another LinkedEntry can be equal; any other Map.Entry implementation compares
        // unequal even when its key and value match.
        if (!(obj instanceof LinkedEntry)) {
            return false;
        }
        LinkedEntry other = (LinkedEntry) obj;
        boolean keysEqual = this.key.equals(other.key);
        result = false;
        if (keysEqual) {
            // Keys and values both compare with equals, as Map.Entry specifies.
            result = this.value.equals(other.value);
        }
        return result;
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        int keyHash = this.key.hashCode();
        int valueHash = this.value.hashCode();
        return keyHash ^ valueHash;
    }

    @Override
    public final Object setValue(Object object) {
        // Entries are read-only: setValue throws on every call.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return "" + this.key + "=" + this.value;
    }
}
