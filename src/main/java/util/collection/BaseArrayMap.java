/*
 * Minimal map over one Object array laid out as [k0, v0, k1, v1, ...]. Lookups scan linearly with
 * equals, and a null key or value matches only null. put appends new keys at the end and grows the
 * array by doubling; removeAt shifts the later pairs down. equals and hashCode follow the
 * java.util.Map contract, so content decides equality with other maps.
 */
package util.collection;

import java.util.Arrays;
import java.util.Map;

/**
 * Array storage behind IndexedMap: keys and values interleaved in one array, found by a linear
 * scan, kept in insertion order.
 */
public class BaseArrayMap<K, V> {

    /**
     * Key of entry i at 2*i, its value at 2*i+1.
     */
    Object[] entries = new Object[0];
    int size;

    public int indexOfKey(Object key) {
        return indexOf(key, 0);
    }

    public int indexOfValue(Object value) {
        return indexOf(value, 1);
    }

    private int indexOf(Object o, int offset) {
        for (int i = 0; i < size; i++) {
            Object item = entries[(i << 1) + offset];
            if (o == null ? item == null : o.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes room for at least the given number of entries.
     */
    public void ensureCapacity(int minimumCapacity) {
        // minimumCapacity counts entries, so the array length is twice it.
        if (entries.length < minimumCapacity << 1) {
            entries = Arrays.copyOf(entries, minimumCapacity << 1);
        }
    }

    public V put(K key, V value) {
        int index = indexOfKey(key);
        // An existing key keeps its position and only its value changes; the old value is
        // returned.
        if (index >= 0) {
            return setValue(index, value);
        }
        if (size << 1 == entries.length) {
            // Growth: the first entry allocates room for 4 entries (8 slots), then capacity
            // doubles to 8, 16 and so on.
            ensureCapacity(size == 0 ? 4 : size << 1);
        }
        entries[size << 1] = key;
        entries[(size << 1) + 1] = value;
        size++;
        return null;
    }

    @SuppressWarnings("unchecked")
    public V setValue(int index, V value) {
        int slot = (index << 1) + 1;
        V old = (V) entries[slot];
        entries[slot] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    public V removeAt(int index) {
        V old = (V) entries[(index << 1) + 1];
        // Example: with 3 entries, removeAt(0) copies slots 2 to 5 down to 0 to 3. The freed last
        // pair is then nulled so the array keeps no stale references.
        System.arraycopy(entries, (index + 1) << 1, entries, index << 1, (size - index - 1) << 1);
        size--;
        entries[size << 1] = null;
        entries[(size << 1) + 1] = null;
        return old;
    }

    public void clear() {
        // Only the used slots are cleared; the array keeps its capacity.
        Arrays.fill(entries, 0, size << 1, null);
        size = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? (V) entries[(index << 1) + 1] : null;
    }

    public V remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    /**
     * Equal to any Map holding the same keys with equal values, as Map requires.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Map) || ((Map<?, ?>) object).size() != size) {
            return false;
        }
        Map<?, ?> map = (Map<?, ?>) object;
        for (int i = 0; i < size; i++) {
            Object key = entries[i << 1];
            Object value = entries[(i << 1) + 1];
            Object other = map.get(key);
            // A null value needs containsKey, since get also returns null for a missing key.
            if (value == null ? (other != null || !map.containsKey(key)) : !value.equals(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < size; i++) {
            Object key = entries[i << 1];
            Object value = entries[(i << 1) + 1];
            // Each entry adds key hash XOR value hash, so the sum does not depend on entry order.
            hash += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }
        return hash;
    }
}
