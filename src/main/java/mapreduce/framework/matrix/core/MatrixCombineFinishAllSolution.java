/*
 * Sends a matrix combine-and-finish step straight to MatrixMapReduceFramework, building a
 * framework from the collector alone.
 */
package mapreduce.framework.matrix.core;

import edu.rice.hj.api.SuspendableException;

import java.util.Map;
import java.util.stream.Collector;

import mapreduce.framework.matrix.assignment.MatrixMapReduceFramework;

/**
 * INSTRUCTOR is run by InstructorMapReduceTestUtils itself; combineAndFinishAll runs STUDENT.
 */
public enum MatrixCombineFinishAllSolution {
    INSTRUCTOR, STUDENT;

    /**
     * Both constants give the same result, because the method never reads which one it was called
     * on; each call builds a new framework.
     */
    public <K, V, A, R> Map<K, R> combineAndFinishAll(final Map<K, A>[][] mapAndAccumulateAllResult, final Collector<V, A, R> collector) throws SuspendableException {
        // Combining and finishing need no mapper.
        return new MatrixMapReduceFramework<Object, K, V, A, R>(null, collector).combineAndFinishAll(mapAndAccumulateAllResult);
    }
}
