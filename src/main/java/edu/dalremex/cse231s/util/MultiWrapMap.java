/*
 * Presents an array of maps as one map without copying their entries. Lookups search the maps in
 * array order and use the first map that holds the key, size adds up their sizes, and iteration
 * walks each map's entries in turn. put is left to AbstractMap, which does not support it.
 */
package edu.dalremex.cse231s.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A read-only view of several maps whose keys do not overlap, as one map.
 */
public final class MultiWrapMap<K, V> extends AbstractMap<K, V> {
    /**
     * The array is held, not copied, so changes to it or to its maps show through this view.
     */
    private final Map<K, V>[] maps;

    public MultiWrapMap(final Map<K, V>[] maps) {
        this.maps = maps;
    }

    /**
     * Returns null when no map has the key. get then returns null, just as it does for a key
     * mapped to null.
     */
    private Map<K, V> findMapContaining(final Object key) {
        for (final Map<K, V> map : this.maps) {
            if (map.containsKey(key)) {
                return map;
            }
        }
        return null;
    }

    @Override
    public V get(final Object key) {
        final Map<K, V> map = this.findMapContaining(key);
        return map != null ? map.get(key) : null;
    }

    @Override
    public boolean containsKey(final Object key) {
        return this.findMapContaining(key) != null;
    }

    @Override
    public int size() {
        // Counts a key once for each map that holds it, so the total equals the number of distinct
        // keys only while the maps are disjoint.
        return Arrays.stream(this.maps).mapToInt(Map::size).sum();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return Arrays.stream(MultiWrapMap.this.maps).flatMap(map -> map.entrySet().stream()).iterator();
            }

            @Override
            public int size() {
                return MultiWrapMap.this.size();
            }
        };
    }
}
