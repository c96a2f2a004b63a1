/*
 * Exposes the keys of a MapBacking as a java.util.Set. Reads and removals go straight to the map,
 * so changes made through the view or the map show in both, while add and addAll always throw
 * UnsupportedOperationException. Methods that walk keys do so by index through keyAt, from 0 up to
 * count minus 1, or downward in retainAll and hashCode.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

// Key set view backed by an array map.
public final class MapKeySetView implements Set {
    public final MapBacking map;

    public MapKeySetView(MapBacking mapBacking) {
        this.map = mapBacking;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    @Override
    public final boolean equals(Object obj) {
        MapBacking thisMapBacking = this.map;
        // Same reference is equal and any non-Set is not. Containment is checked only when the
        // sizes match, and a NullPointerException or ClassCastException from the comparison counts
        // as not equal.
        if (this != obj) {
            if (obj instanceof Set) {
                try {
                    Set set = (Set) obj;
                    int size = set.size();
                    int keyCount = thisMapBacking.count;
                    boolean sizeMatch = keyCount == size;
                    if (sizeMatch) {
                        if (thisMapBacking.containsAllKeys(set)) {
                            return true;
                        }
                    }
                } catch (NullPointerException ex) {
                    return false;
                } catch (ClassCastException ex) {
                    return false;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        ArrayMapBacking thisArrayMapBacking = this.map;
        // Sums the key hashes with null counted as 0, the same rule java.util.Set uses, so order
        // does not matter; keys "a" and null give "a".hashCode().
        int result = 0;
        int index = thisArrayMapBacking.count - 1;
        while (index >= 0) {

            Object item = thisArrayMapBacking.keyAt(index);

            result = result + (item == null ? 0 : item.hashCode());
            --index;
        }
        return result;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new MapKeyIterator(this.map, 0);
    }

    @Override
    public final boolean remove(Object obj) {
        ArrayMapBacking thisArrayMapBacking = this.map;
        // A negative index means the key is absent; the result is true only when a key was
        // actually removed.
        int index = thisArrayMapBacking.indexOfKey(obj);
        boolean found = false;
        if (index >= 0) {
            thisArrayMapBacking.removeAt(index);
            found = true;
        }
        return found;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        return this.map.removeAllKeys(collection);
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMapBacking thisArrayMapBacking = this.map;
        int arrayLen = thisArrayMapBacking.count;
        // Walks from the top so that removeAt(i) only shifts keys above i, which were already
        // checked. An empty collection removes every key, and the result is true whenever the
        // count changed.
        int i = arrayLen - 1;
        while (i >= 0) {
            boolean contained = collection.contains(thisArrayMapBacking.keyAt(i));
            if (!contained) {
                thisArrayMapBacking.removeAt(i);
            }
            --i;
        }
        return arrayLen != thisArrayMapBacking.count;
    }

    @Override
    public final int size() {
        return this.map.count;
    }

    @Override
    public final Object[] toArray(Object[] objArr) {
        ArrayMapBacking thisArrayMapBacking = this.map;
        int size = thisArrayMapBacking.count;
        // An array that is too small is replaced by a new one of the same component type and exact
        // size. A larger array gets null right after the last key, and the slots after that are
        // left as they were.
        if (objArr.length < size) {
            objArr = (Object[]) Array.newInstance(objArr.getClass().getComponentType(), size);
        }
        int index = 0;
        while (index < size) {
            Object item = thisArrayMapBacking.keyAt(index);
            objArr[index] = item;
            index++;
        }
        int length = objArr.length;
        if (length > size) {
            objArr[size] = null;
        }
        return objArr;
    }

    @Override
    public final Object[] toArray() {
        ArrayMapBacking thisArrayMapBacking = this.map;
        int size = thisArrayMapBacking.count;
        // Always allocates a fresh Object array of exactly count entries, so an empty map gives a
        // zero-length array.
        Object[] newArray = new Object[size];
        int i = 0;
        while (i < size) {
            Object item = thisArrayMapBacking.keyAt(i);
            newArray[i] = item;
            i++;
        }
        return newArray;
    }
}
