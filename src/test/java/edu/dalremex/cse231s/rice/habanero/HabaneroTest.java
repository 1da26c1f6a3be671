/*
 * Tests Habanero's task primitives: finish must wait for nested asyncs, and forall must rethrow a
 * body's error as the same object.
 */
package edu.dalremex.cse231s.rice.habanero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import edu.rice.hj.api.SuspendableException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

public class HabaneroTest {
    /**
     * The timeout turns a hang into a failure instead of a stalled build.
     */
    @Test(timeout = 10_000)
    public void finishWaitsForNestedTasksAndForallRethrows() throws SuspendableException {
        final AtomicInteger count = new AtomicInteger();
        // More tasks block in an inner finish than the pool has threads.
        Habanero.finish(() -> {
            for (int i = 0; i < 16; i++) {
                // Each of the 16 tasks waits in its own inner finish, while the increment runs two
                // asyncs deeper.
                Habanero.async(() -> Habanero.finish(() -> {
                    Habanero.async(() -> {
                        LockSupport.parkNanos(10_000_000);
                        Habanero.async(count::incrementAndGet);
                    });
                }));
            }
        });
        assertEquals(16, count.get());

        final AssertionError error = new AssertionError("in a forall body");
        // Only index 3 throws. assertSame requires the very same error object, not a wrapper
        // around it.
        assertSame(error, assertThrows(AssertionError.class, () -> Habanero.forall(0, 4, (final int i) -> {
            if (i == 3) {
                throw error;
            }
        })));
        // Covers the forall overload that walks a collection, not an index range.
        assertSame(error, assertThrows(AssertionError.class, () -> Habanero.forall(List.of(1, 2), (final Integer i) -> {
            throw error;
        })));
    }
}
