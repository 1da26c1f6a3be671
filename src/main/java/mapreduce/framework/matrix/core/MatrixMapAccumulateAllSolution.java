/*
 * Sends a matrix map-and-accumulate step straight to MatrixMapReduceFramework, built from the
 * given mapper and collector.
 */
package mapreduce.framework.matrix.core;

import edu.rice.hj.api.SuspendableException;

import java.util.Map;
import java.util.stream.Collector;

import mapreduce.framework.core.Mapper;
import mapreduce.framework.matrix.assignment.MatrixMapReduceFramework;

/**
 * INSTRUCTOR is run by InstructorMapReduceTestUtils itself; mapAndAccumulateAll runs STUDENT.
 */
public enum MatrixMapAccumulateAllSolution {
    INSTRUCTOR, STUDENT;

    /**
     * Both constants behave alike here. Each call builds a fresh framework, so the number of rows
     * and columns follows the processor count at call time.
     */
    public <E, K, V, A, R> Map<K, A>[][] mapAndAccumulateAll(final E[] input, final Mapper<E, K, V> mapper, final Collector<V, A, R> collector) throws SuspendableException {
        return new MatrixMapReduceFramework<>(mapper, collector).mapAndAccumulateAll(input);
    }
}
