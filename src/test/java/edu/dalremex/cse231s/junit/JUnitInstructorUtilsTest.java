/*
 * Checks that JUnitInstructorUtils detects it is running under JUnit and that requireNotJUnitTest
 * then throws.
 */
package edu.dalremex.cse231s.junit;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JUnitInstructorUtilsTest {
    @Test
    public void surefireIsDetectedAndRefused() {
        assertTrue(JUnitInstructorUtils.isJUnitTest());
        assertThrows(InappropriateTestingSolutionUseException.class, JUnitInstructorUtils::requireNotJUnitTest);
    }
}
