/*
 * Immutable pair of a key and a value. Equality and hash come from both parts, so two pairs with
 * equal parts are interchangeable as map keys or set members.
 */
package edu.dalremex.cse231s.util;

import java.util.Objects;

public final class KeyValuePair<K, V> {
    private final K key;
    private final V value;

    public KeyValuePair(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return this.key;
    }

    public V getValue() {
        return this.value;
    }

    /**
     * Objects.equals treats two null parts as equal. The instanceof test ignores type arguments,
     * so only the held values decide equality.
     */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof KeyValuePair)) {
            return false;
        }
        final KeyValuePair<?, ?> that = (KeyValuePair<?, ?>) other;
        return Objects.equals(this.key, that.key) && Objects.equals(this.value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.value);
    }

    @Override
    public String toString() {
        return "(" + this.key + ", " + this.value + ")";
    }
}
