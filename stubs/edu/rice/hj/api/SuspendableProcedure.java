// Stand-in for the Habanero-Java library, which no registry here serves.
package edu.rice.hj.api;

/**
 * A body that takes one element, given to forall over an Iterable.
 */
@FunctionalInterface
public interface SuspendableProcedure<T> {
    void apply(T item) throws SuspendableException;
}
