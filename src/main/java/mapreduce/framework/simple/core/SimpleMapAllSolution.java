/*
 * Sends the simple map step straight to SimpleMapReduceFramework.mapAll.
 */
package mapreduce.framework.simple.core;

import edu.dalremex.cse231s.util.KeyValuePair;
import edu.rice.hj.api.SuspendableException;

import java.util.List;

import mapreduce.core.TestApplication;
import mapreduce.framework.core.Mapper;
import mapreduce.framework.simple.assignment.SimpleMapReduceFramework;

/**
 * INSTRUCTOR is run by InstructorMapReduceTestUtils itself; mapAll runs STUDENT.
 */
public enum SimpleMapAllSolution {
    INSTRUCTOR, STUDENT;

    /**
     * testApplication is never read, and both constants give the same result because the method
     * ignores which one it was called on.
     */
    public <E, K, V> List<KeyValuePair<K, V>>[] mapAll(final TestApplication testApplication, final E[] input, final Mapper<E, K, V> mapper) throws SuspendableException {
        return SimpleMapReduceFramework.mapAll(input, mapper);
    }
}
