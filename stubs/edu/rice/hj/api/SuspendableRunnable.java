// Stand-in for the Habanero-Java library, which no registry here serves.
package edu.rice.hj.api;

/**
 * A body that takes no argument, given to async and finish.
 */
@FunctionalInterface
public interface SuspendableRunnable {
    void run() throws SuspendableException;
}
