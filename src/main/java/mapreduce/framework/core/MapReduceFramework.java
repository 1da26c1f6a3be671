/*
 * Contract for running a whole map-reduce over an array input, returning one reduced result for
 * each distinct key.
 */
package mapreduce.framework.core;

import edu.rice.hj.api.SuspendableException;

import java.util.Map;

/**
 * Maps every input item to key-value pairs, then collects the values of each key into one result.
 */
public interface MapReduceFramework<E, K, V, A, R> {
    Map<K, R> mapReduceAll(E[] input) throws SuspendableException;
}
