/*
 * Runs MapReduce in two parallel phases over a grid of hash maps. mapAndAccumulateAll splits the
 * input into one contiguous slice per row. Each row's task maps its items and folds every value
 * straight into a collector container, in the column picked by the key's hash. combineAndFinishAll
 * then gives each column its own task, which merges that column from every row with the
 * collector's combiner and finishes each container. A key's column depends only on its hash, so
 * every key lives in exactly one column. mapReduceAll chains the two phases in that order.
 */
package mapreduce.framework.matrix.assignment;

import edu.dalremex.cse231s.rice.habanero.Habanero;
import edu.dalremex.cse231s.util.MultiWrapMap;
import edu.rice.hj.api.SuspendableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;

import mapreduce.framework.core.MapReduceFramework;
import mapreduce.framework.core.Mapper;

import slice.core.Slice;

/**
 * MapReduce over a matrix of maps: a row for each map task, which maps one slice of the input, and
 * a column for each reduce task, which holds the keys whose hash falls to it.
 */
public class MatrixMapReduceFramework<E, K, V, A, R> implements MapReduceFramework<E, K, V, A, R> {
    private final Mapper<E, K, V> mapper;
    private final Collector<V, A, R> collector;
    /**
     * Sets the row count of the matrix and the number of slices, one map task each.
     */
    private final int mapTaskCount;
    /**
     * Sets the column count; mapAndAccumulateAll and combineAndFinishAll both rely on every row
     * holding this many maps.
     */
    private final int reduceTaskCount;

    public MatrixMapReduceFramework(final Mapper<E, K, V> mapper, final Collector<V, A, R> collector) {
        this.mapper = mapper;
        this.collector = collector;
        this.mapTaskCount = Runtime.getRuntime().availableProcessors();
        this.reduceTaskCount = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Slice lengths differ by at most one: the first length % mapTaskCount slices are one longer.
     */
    private List<Slice<E[]>> createSlices(final E[] input) {
        // Example: 10 items over 4 tasks gives shortLength 2 and longSliceCount 2, so the slices
        // are [0,3), [3,6), [6,8) and [8,10).
        final int shortLength = input.length / this.mapTaskCount;
        final int longSliceCount = input.length % this.mapTaskCount;
        final List<Slice<E[]>> slices = new ArrayList<>(this.mapTaskCount);
        for (int sliceIndexId = 0; sliceIndexId < this.mapTaskCount; sliceIndexId++) {
            // Each earlier long slice shifts the start by one more. With fewer items than tasks,
            // such as 2 items over 4, the last slices come out empty as [2,2), yet they are still
            // created, so every row is filled.
            final int minInclusive = sliceIndexId * shortLength + Math.min(sliceIndexId, longSliceCount);
            final int length = sliceIndexId < longSliceCount ? shortLength + 1 : shortLength;
            slices.add(new Slice<>(input, sliceIndexId, minInclusive, minInclusive + length));
        }
        return slices;
    }

    /**
     * Each task writes only the row picked by its slice index, so no two tasks touch the same map
     * and plain HashMaps are enough.
     */
    @SuppressWarnings("unchecked")
    public Map<K, A>[][] mapAndAccumulateAll(final E[] input) throws SuspendableException {
        final Map<K, A>[][] matrix = new Map[this.mapTaskCount][this.reduceTaskCount];
        Habanero.forall(this.createSlices(input), (final Slice<E[]> slice) -> {
            // Rows are indexed by slice index id, which createSlices numbers 0 to mapTaskCount -
            // 1, one id per slice.
            final Map<K, A>[] row = matrix[slice.getSliceIndexId()];
            for (int column = 0; column < row.length; column++) {
                row[column] = new HashMap<>();
            }
            final E[] data = slice.getOriginalUnslicedData();
            for (int index = slice.getMinInclusive(); index < slice.getMaxExclusive(); index++) {
                this.mapper.map(data[index], (final K key, final V value) -> {
                    // floorMod keeps the column non-negative for negative hash codes: a hash of -7
                    // with 4 columns gives column 1, where -7 % 4 would give -3.
                    final Map<K, A> cell = row[Math.floorMod(key.hashCode(), row.length)];
                    // A key's first value creates its container from the supplier; every later
                    // value for that key in this row goes into the same container.
                    final A container = cell.computeIfAbsent(key, (final K unused) -> this.collector.supplier().get());
                    this.collector.accumulator().accept(container, value);
                });
            }
        });
        return matrix;
    }

    /**
     * Combines each column across the rows, one task a column, and finishes its containers.
     */
    @SuppressWarnings("unchecked")
    public Map<K, R> combineAndFinishAll(final Map<K, A>[][] input) throws SuspendableException {
        // Column c of the result holds only keys whose hash falls to column c in every row, so the
        // column maps share no keys.
        final Map<K, R>[] columns = new Map[this.reduceTaskCount];
        // With IDENTITY_FINISH the container is already the result and is cast, not passed through
        // the finisher.
        final boolean isIdentityFinish = this.collector.characteristics().contains(Collector.Characteristics.IDENTITY_FINISH);
        Habanero.forall(0, columns.length, (final int column) -> {
            final Map<K, A> combined = new HashMap<>();
            // Rows are merged in row order, which is slice order, so the combiner sees earlier
            // input before later input. The combiner receives the container already held and then
            // the incoming one.
            for (final Map<K, A>[] row : input) {
                row[column].forEach((final K key, final A container) -> combined.merge(key, container, this.collector.combiner()));
            }
            final Map<K, R> finished = new HashMap<>();
            combined.forEach((final K key, final A container) -> finished.put(key, isIdentityFinish ? (R) container : this.collector.finisher().apply(container)));
            columns[column] = finished;
        });
        // The column maps are wrapped together and returned as one Map over all keys.
        return new MultiWrapMap<>(columns);
    }

    /**
     * Accumulating must finish before combining, since combining reads every row's maps.
     */
    @Override
    public Map<K, R> mapReduceAll(final E[] input) throws SuspendableException {
        return this.combineAndFinishAll(this.mapAndAccumulateAll(input));
    }
}
