/*
 * The map step: one input item becomes key-value pairs that are handed to a consumer.
 */
package mapreduce.framework.core;

import java.util.function.BiConsumer;

public interface Mapper<E, K, V> {
    /**
     * Emits the key-value pairs of one input item.
     */
    void map(E item, BiConsumer<K, V> keyValuePairConsumer);
}
