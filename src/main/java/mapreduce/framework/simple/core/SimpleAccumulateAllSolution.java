/*
 * Sends the simple accumulate step straight to SimpleMapReduceFramework.accumulateAll.
 */
package mapreduce.framework.simple.core;

import edu.dalremex.cse231s.util.KeyValuePair;

import java.util.List;
import java.util.Map;
import java.util.stream.Collector;

import mapreduce.core.TestApplication;
import mapreduce.framework.simple.assignment.SimpleMapReduceFramework;

/**
 * INSTRUCTOR is run by InstructorMapReduceTestUtils itself; accumulateAll runs STUDENT.
 */
public enum SimpleAccumulateAllSolution {
    INSTRUCTOR, STUDENT;

    /**
     * testApplication is never read, and both constants give the same result because the method
     * ignores which one it was called on.
     */
    public <K, V, A, R> Map<K, A> accumulateAll(final TestApplication testApplication, final List<KeyValuePair<K, V>>[] mapAllResult, final Collector<V, A, R> collector) {
        return SimpleMapReduceFramework.accumulateAll(mapAllResult, collector);
    }
}
