/*
 * Sends the simple finish step straight to SimpleMapReduceFramework.finishAll.
 */
package mapreduce.framework.simple.core;

import edu.rice.hj.api.SuspendableException;

import java.util.Map;
import java.util.stream.Collector;

import mapreduce.core.TestApplication;
import mapreduce.framework.simple.assignment.SimpleMapReduceFramework;

/**
 * INSTRUCTOR is run by InstructorMapReduceTestUtils itself; finishAll runs STUDENT.
 */
public enum SimpleFinishAllSolution {
    INSTRUCTOR, STUDENT;

    /**
     * testApplication is never read, and both constants behave alike, since the method ignores
     * which one it was called on.
     */
    public <K, V, A, R> Map<K, R> finishAll(final TestApplication testApplication, final Map<K, A> accumulateAllResult, final Collector<V, A, R> collector) throws SuspendableException {
        return SimpleMapReduceFramework.finishAll(accumulateAllResult, collector);
    }
}
