/*
 * Supplies keySet, values and entrySet views for a map whose storage is reached only through the
 * abstract col… methods, where offset 0 means key and 1 means value. Each view is created on first
 * request and then reused. Its size, lookups and removals call straight back into the map, so they
 * reflect the map's current contents. Iteration runs by index through ArrayIterator, which moves
 * back after removing an entry so the shifted-down successor is not skipped.
 */
package util.collection;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Key, value and entry views over an array map, reached through the col… hooks, so every change
 * made through a view writes through to the map.
 */
abstract class MapCollections<K, V> {

    private EntrySet entrySet;
    private KeySet keySet;
    private ValuesCollection values;

    protected abstract int colGetSize();

    protected abstract Object colGetEntry(int index, int offset);

    protected abstract int colIndexOfKey(Object key);

    protected abstract int colIndexOfValue(Object value);

    protected abstract Map<K, V> colGetMap();

    protected abstract void colPut(K key, V value);

    protected abstract V colSetValue(int index, V value);

    protected abstract void colRemoveAt(int index);

    protected abstract void colClear();

    /**
     * Whether the map holds every key in the collection.
     */
    public static <K, V> boolean containsAllKeys(Map<K, V> map, Collection<?> collection) {
        // An empty collection gives true.
        for (Object key : collection) {
            if (!map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public Set<Map.Entry<K, V>> getEntrySet() {
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    public Set<K> getKeySet() {
        if (keySet == null) {
            keySet = new KeySet();
        }
        return keySet;
    }

    public Collection<V> getValues() {
        if (values == null) {
            values = new ValuesCollection();
        }
        return values;
    }

    /**
     * Shared by the key and value views: a negative index from a failed lookup means nothing is
     * removed.
     */
    private boolean removeFound(int index) {
        if (index < 0) {
            return false;
        }
        colRemoveAt(index);
        return true;
    }

    /**
     * Walks the entries by index: offset 0 gives keys, 1 values, -1 entries.
     */
    final class ArrayIterator<T> implements Iterator<T> {
        private final int offset;
        /**
         * The size is taken when the iterator is created, and only this iterator's own remove
         * adjusts it.
         */
        private int size = colGetSize();
        private int index;
        private boolean canRemove;

        ArrayIterator(int offset) {
            this.offset = offset;
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Entries are built on demand from the key and value at that index.
            Object result = offset < 0 ? new MapEntry(index) : colGetEntry(index, offset);
            index++;
            canRemove = true;
            return (T) result;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // Example: over 3 entries, after next returned entry 0 the index is 1. remove sets it
            // back to 0 and size to 2, and removeAt shifts the old entry 1 into slot 0, which next
            // then returns.
            index--;
            size--;
            // Clearing the flag makes a second remove without a next in between throw.
            canRemove = false;
            colRemoveAt(index);
        }
    }

    /**
     * An entry whose setValue writes the map's value at its index.
     */
    final class MapEntry extends AbstractMap.SimpleEntry<K, V> {
        private final int index;

        @SuppressWarnings("unchecked")
        MapEntry(int index) {
            // Key and value are copied when the entry is made; getKey and getValue do not re-read
            // the map afterwards.
            super((K) colGetEntry(index, 0), (V) colGetEntry(index, 1));
            this.index = index;
        }

        @Override
        public V setValue(V value) {
            super.setValue(value);
            // setValue returns the map's previous value, as colSetValue reports it.
            return colSetValue(index, value);
        }
    }

    /**
     * None of the views overrides add, so adding through any of them throws
     * UnsupportedOperationException from AbstractCollection.
     */
    final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new ArrayIterator<>(-1);
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            // An entry is contained only when its key is present and the stored value equals its
            // value, with null matching null.
            int index = colIndexOfKey(entry.getKey());
            if (index < 0) {
                return false;
            }
            Object value = colGetEntry(index, 1);
            return value == null ? entry.getValue() == null : value.equals(entry.getValue());
        }

        @Override
        public void clear() {
            colClear();
        }
    }

    final class KeySet extends AbstractSet<K> {
        @Override
        public Iterator<K> iterator() {
            return new ArrayIterator<>(0);
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public boolean contains(Object o) {
            return colIndexOfKey(o) >= 0;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            // Each element is checked through the map's containsKey.
            return containsAllKeys(colGetMap(), collection);
        }

        @Override
        public boolean remove(Object o) {
            return removeFound(colIndexOfKey(o));
        }

        @Override
        public void clear() {
            colClear();
        }
    }

    final class ValuesCollection extends AbstractCollection<V> {
        @Override
        public Iterator<V> iterator() {
            return new ArrayIterator<>(1);
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public boolean contains(Object o) {
            return colIndexOfValue(o) >= 0;
        }

        @Override
        public boolean remove(Object o) {
            // Removes one entry: the one at the index colIndexOfValue reports for o.
            return removeFound(colIndexOfValue(o));
        }

        @Override
        public void clear() {
            colClear();
        }
    }
}
