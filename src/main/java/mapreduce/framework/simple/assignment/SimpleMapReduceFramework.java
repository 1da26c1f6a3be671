/*
 * Runs MapReduce in three separate static steps. mapAll maps each item in parallel into its own
 * list of pairs. accumulateAll walks those lists sequentially, folding values into one collector
 * container per key. finishAll applies the finisher to every container in parallel. Each step
 * consumes the previous step's result, so callers run them in that order.
 */
package mapreduce.framework.simple.assignment;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;
import edu.dalremex.cse231s.rice.habanero.Habanero;
import edu.dalremex.cse231s.util.KeyValuePair;
import edu.rice.hj.api.SuspendableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collector;

import mapreduce.framework.core.Mapper;

/**
 * MapReduce in three steps: map every item, accumulate every pair, finish every key.
 */
public final class SimpleMapReduceFramework {
    /**
     * Every call throws, so no instance can ever exist.
     */
    private SimpleMapReduceFramework() {
        throw new IntendedForStaticAccessOnlyError();
    }

    /**
     * @return for each input item, in parallel, the pairs it emits in emission order
     */
    @SuppressWarnings("unchecked")
    public static <E, K, V> List<KeyValuePair<K, V>>[] mapAll(final E[] input, final Mapper<E, K, V> mapper) throws SuspendableException {
        // Slot i is written only by the task for index i, so tasks never write the same element;
        // an empty input gives an empty array.
        final List<KeyValuePair<K, V>>[] result = new List[input.length];
        Habanero.forall(0, input.length, (final int index) -> {
            final List<KeyValuePair<K, V>> pairs = new ArrayList<>();
            // Each task fills only its own list, and that list keeps the order in which the mapper
            // emits.
            mapper.map(input[index], (final K key, final V value) -> pairs.add(new KeyValuePair<>(key, value)));
            result[index] = pairs;
        });
        return result;
    }

    /**
     * Sequential, in input order and then emission order, so that ordered containers agree.
     */
    public static <K, V, A, R> Map<K, A> accumulateAll(final List<KeyValuePair<K, V>>[] mapAllResult, final Collector<V, A, R> collector) {
        // A HashMap is enough because this step runs on one thread.
        final Map<K, A> result = new HashMap<>();
        for (final List<KeyValuePair<K, V>> pairs : mapAllResult) {
            for (final KeyValuePair<K, V> pair : pairs) {
                // Example: lists [(a,1)] and [(b,2),(a,3)] create a's container on 1, then b's on
                // 2, then add 3 to a's.
                final A container = result.computeIfAbsent(pair.getKey(), (final K unused) -> collector.supplier().get());
                collector.accumulator().accept(container, pair.getValue());
            }
        }
        return result;
    }

    /**
     * @return the finisher applied to each key's container, in parallel
     */
    public static <K, V, A, R> Map<K, R> finishAll(final Map<K, A> accumulateAllResult, final Collector<V, A, R> collector) throws SuspendableException {
        // Many tasks put at once, so a concurrent map is used; every key comes from
        // accumulateAllResult, so each is put exactly once.
        final Map<K, R> result = new ConcurrentHashMap<>();
        Habanero.forall(accumulateAllResult.entrySet(), (final Map.Entry<K, A> entry) -> {
            // The finisher is always applied, even when the collector's finish is the identity.
            result.put(entry.getKey(), collector.finisher().apply(entry.getValue()));
        });
        return result;
    }
}
