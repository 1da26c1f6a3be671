/*
 * Builds the project's map-reduce framework from a mapper and a collector. Whichever constant
 * create is called on, it returns a MatrixMapReduceFramework.
 */
package mapreduce.core;

import java.util.stream.Collector;

import mapreduce.framework.core.MapReduceFramework;
import mapreduce.framework.core.Mapper;
import mapreduce.framework.matrix.assignment.MatrixMapReduceFramework;

/**
 * INSTRUCTOR is made by InstructorMapReduceTestUtils itself; create makes STUDENT.
 */
public enum FrameworkSolution {
    INSTRUCTOR, STUDENT;

    public <E, K, V, A, R> MapReduceFramework<E, K, V, A, R> create(final Mapper<E, K, V> mapper, final Collector<V, A, R> collector) {
        return new MatrixMapReduceFramework<>(mapper, collector);
    }
}
