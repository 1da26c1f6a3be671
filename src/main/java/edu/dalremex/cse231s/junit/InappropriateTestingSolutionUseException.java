/*
 * Unchecked exception carrying a message, thrown by requireNotJUnitTest when a JUnit launch is
 * detected.
 */
package edu.dalremex.cse231s.junit;

public class InappropriateTestingSolutionUseException extends RuntimeException {

    public InappropriateTestingSolutionUseException(String message) {
        super(message);
    }

}
