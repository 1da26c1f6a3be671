// Stand-in for the Habanero-Java library, which no registry here serves.
package edu.rice.hj.api;

/**
 * A body that takes one index, given to forall over a range of ints.
 */
@FunctionalInterface
public interface SuspendableIntProcedure {
    void apply(int index) throws SuspendableException;
}
