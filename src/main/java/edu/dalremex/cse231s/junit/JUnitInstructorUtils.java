package edu.dalremex.cse231s.junit;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;

public final class JUnitInstructorUtils {
    private JUnitInstructorUtils() {
        throw new IntendedForStaticAccessOnlyError();
    }

    /**
     * Detects whether the JVM was launched by the Eclipse JUnit runner or by Maven Surefire.
     */
    public static boolean isJUnitTest() {

        String command = System.getProperty("sun.java.command");
        // Only the first space-separated token, the launched main class or jar, is inspected;
        // arguments are ignored.
        String command0 = command.split(" ")[0];
        if ((!(command0.equals("org.eclipse.jdt.internal.junit.runner.RemoteTestRunner"))) && (!(command0.contains("surefirebooter")))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Throws as soon as either recognized runner launched the JVM.
     */
    public static void requireNotJUnitTest() {
        if (isJUnitTest()) {
            throw new InappropriateTestingSolutionUseException("JUnit detected.  This is considered an academic integity violation.  Remove immediately.");
        }
    }

}
