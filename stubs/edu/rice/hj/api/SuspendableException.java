// Stand-in for the Habanero-Java library, which no registry here serves.
package edu.rice.hj.api;

/**
 * Checked exception that a body run by the Habanero runtime may throw.
 */
public class SuspendableException extends Exception {
}
