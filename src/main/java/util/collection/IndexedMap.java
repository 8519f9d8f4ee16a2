/*
 * Map whose entries live in BaseArrayMap's array storage, with the entrySet, keySet and values
 * views supplied by one lazily created MapCollections adapter. The adapter reads the interleaved
 * key/value array directly and sends changes made through a view back to this map's put, setValue,
 * removeAt and clear, so the views and the map share one store.
 */
package util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 基于数组存储并提供 Map 集合视图的 Map 实现
 */
public class IndexedMap<K, V> extends BaseArrayMap<K, V> implements Map<K, V> {

    /**
     * Created on first use of a view and then reused, so repeated view calls share one adapter.
     */
    MapCollections<K, V> mapCollections;

    private MapCollections<K, V> getMapCollections() {
        if (mapCollections == null) {
            mapCollections = new MapCollections<K, V>() {
                @Override
                protected int colGetSize() {
                    return size;
                }

                @Override
                protected Object colGetEntry(int index, int offset) {
                    // Each entry takes two slots, and offset picks one within the pair, e.g. index
                    // 2 with offset 1 reads slot 5.
                    return entries[(index << 1) + offset];
                }

                @Override
                protected int colIndexOfKey(Object key) {
                    return indexOfKey(key);
                }

                @Override
                protected int colIndexOfValue(Object value) {
                    return indexOfValue(value);
                }

                @Override
                protected Map<K, V> colGetMap() {
                    return IndexedMap.this;
                }

                @Override
                protected void colPut(K key, V value) {
                    put(key, value);
                }

                @Override
                protected V colSetValue(int index, V value) {
                    return setValue(index, value);
                }

                @Override
                protected void colRemoveAt(int index) {
                    removeAt(index);
                }

                @Override
                protected void colClear() {
                    clear();
                }
            };
        }
        return mapCollections;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return getMapCollections().getEntrySet();
    }

    @Override
    public Set<K> keySet() {
        return getMapCollections().getKeySet();
    }


    public boolean containsAllKeys(Collection<?> collection) {
        return MapCollections.containsAllKeys(this, collection);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Capacity is grown once, up front, for the worst case; keys already present are
        // overwritten by put, so the final size can stay below that.
        ensureCapacity(size + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection<V> values() {
        return getMapCollections().getValues();
    }
}
