/*
 * Runs tasks on one shared fork-join pool and lets a finish wait for every task started under it.
 * Each finish makes a FinishScope that counts the tasks that have started but not yet ended. async
 * raises that count before it hands a task to the pool and lowers it when the task ends, so the
 * count reaches zero only once all of them are done. A thread-local holds the innermost scope of
 * the running code; runIn sets it around each body and restores it afterwards. Because of this, a
 * task that calls async adds to the same scope, and a task that calls finish makes a nested one.
 */
package edu.dalremex.cse231s.rice.habanero;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;
import edu.rice.hj.api.SuspendableException;
import edu.rice.hj.api.SuspendableIntProcedure;
import edu.rice.hj.api.SuspendableProcedure;
import edu.rice.hj.api.SuspendableRunnable;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Async-finish task parallelism on a ForkJoinPool, whose worker threads are daemons.
 */
public final class Habanero {
    private Habanero() {
        throw new IntendedForStaticAccessOnlyError();
    }

    /**
     * Sized to the processor count; this one pool serves every finish in the program.
     */
    private static final ForkJoinPool POOL = new ForkJoinPool(Runtime.getRuntime().availableProcessors());

    /**
     * Unset on a thread that is running no finish body and no task; async reads it to find the
     * scope to join.
     */
    private static final ThreadLocal<FinishScope> CURRENT_FINISH = new ThreadLocal<>();

    /**
     * Counts the tasks of one finish that have not yet ended and keeps the first throwable.
     */
    private static final class FinishScope implements ForkJoinPool.ManagedBlocker {
        /**
         * Guarded by this object's monitor, which block also waits on. It starts at zero, so a
         * finish whose body spawns nothing does not block.
         */
        private int pendingTaskCount = 0;
        /**
         * Atomic because tasks on different workers can fail at the same moment; only the first
         * value stored is kept.
         */
        private final AtomicReference<Throwable> firstThrowable = new AtomicReference<>();

        private synchronized void taskStarted() {
            this.pendingTaskCount++;
        }

        /**
         * Wakes the waiting finish only on the step down to zero.
         */
        private synchronized void taskEnded() {
            this.pendingTaskCount--;
            if (this.pendingTaskCount == 0) {
                this.notifyAll();
            }
        }

        @Override
        public synchronized boolean block() throws InterruptedException {
            // Loops because wait can return spuriously, or on a wake-up that comes before the last
            // task has ended.
            while (this.pendingTaskCount > 0) {
                this.wait();
            }
            return true;
        }

        @Override
        public synchronized boolean isReleasable() {
            return this.pendingTaskCount == 0;
        }

        /**
         * Catches everything the body throws, Error included, so a failing task still reaches
         * taskEnded and the count stays correct.
         */
        private void run(final SuspendableRunnable body) {
            try {
                body.run();
            } catch (final Throwable throwable) {
                this.firstThrowable.compareAndSet(null, throwable);
            }
        }
    }

    /**
     * Restores the previous scope after body, even when body throws. A pool worker therefore goes
     * back to whatever scope it had before, and a nested finish hands its parent's scope back to
     * the code that follows it.
     */
    private static void runIn(final FinishScope scope, final SuspendableRunnable body) {
        final FinishScope enclosing = CURRENT_FINISH.get();
        CURRENT_FINISH.set(scope);
        try {
            scope.run(body);
        } finally {
            CURRENT_FINISH.set(enclosing);
        }
    }

    /**
     * Runs body as a new parallel task of the innermost finish enclosing the caller.
     */
    public static void async(final SuspendableRunnable body) {
        // Null when called outside any finish, and then the next line throws NullPointerException.
        // Callers must be inside a finish body or inside a task spawned from one.
        final FinishScope scope = CURRENT_FINISH.get();
        // Counted here, before the task is queued, so the finish cannot see zero in the gap
        // between queuing and the task starting and then return early.
        scope.taskStarted();
        POOL.execute(() -> {
            try {
                runIn(scope, body);
            } finally {
                scope.taskEnded();
            }
        });
    }

    /**
     * Runs body, waits for every task spawned inside it, transitively, then rethrows the first
     * exception or error that any of them threw.
     */
    public static void finish(final SuspendableRunnable body) throws SuspendableException {
        final FinishScope scope = new FinishScope();
        // Anything body throws is stored in the scope rather than thrown, so finish still waits
        // for the tasks that body had already spawned.
        runIn(scope, body);
        try {
            // A blocked pool worker is compensated by a spare thread, so a nested finish cannot
            // starve the tasks it waits for.
            ForkJoinPool.managedBlock(scope);
        } catch (final InterruptedException interruptedException) {
            // Sets the interrupt flag again, since catching the exception cleared it, before
            // wrapping the exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interruptedException);
        }
        final Throwable throwable = scope.firstThrowable.get();
        if (throwable instanceof SuspendableException) {
            throw (SuspendableException) throwable;
        } else if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }

    /**
     * Makes one async per item, all inside one finish, so forall returns only after every body
     * call has ended. items is iterated on the calling thread.
     */
    public static <T> void forall(final Iterable<T> items, final SuspendableProcedure<T> body) throws SuspendableException {
        finish(() -> {
            for (final T item : items) {
                async(() -> body.apply(item));
            }
        });
    }

    /**
     * Runs body once for each index in [start, endExclusive), in parallel.
     */
    public static void forall(final int start, final int endExclusive, final SuspendableIntProcedure body) throws SuspendableException {
        finish(() -> {
            // Runs nothing when endExclusive <= start.
            for (int index = start; index < endExclusive; index++) {
                // Copied into a new final local on each pass so that every lambda captures its own
                // index.
                final int taskIndex = index;
                async(() -> body.apply(taskIndex));
            }
        });
    }

    /**
     * A finish for callers that declare no checked exception: a SuspendableException comes back
     * wrapped in a RuntimeException.
     */
    public static void launchHabaneroApp(final SuspendableRunnable body) {
        try {
            finish(body);
        } catch (final SuspendableException suspendableException) {
            throw new RuntimeException(suspendableException);
        }
    }
}
