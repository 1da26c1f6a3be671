package edu.dalremex.cse231s;

/**
 * Thrown by the private constructors of classes that hold only static members.
 */
public class IntendedForStaticAccessOnlyError extends Error {
}
