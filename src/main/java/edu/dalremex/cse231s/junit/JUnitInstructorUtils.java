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
        // Only the launched main class, or the launched jar's path (which may hold spaces), is
        // inspected; arguments are ignored.
        final int jarEnd = command.indexOf(".jar");
        String mainClassOrJar = jarEnd >= 0 ? command.substring(0, jarEnd + 4) : command.split(" ")[0];
        if ((!(mainClassOrJar.equals("org.eclipse.jdt.internal.junit.runner.RemoteTestRunner"))) && (!(mainClassOrJar.contains("surefirebooter")))) {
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
