package CommonLibrary.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides parallel execution of the same type of task
 *
 * @param <RunnableType> The type of task to execute
 */

public class ParallelExecutor<RunnableType extends Runnable> {

    /** The timeout value after which execution is considered as failure */
    private final long timeout;

    /** The unit of {@code timeout}, such as milliseconds */
    private final TimeUnit timeUnit;

    /**
     * Constructor
     *
     * @param timeout The maximum time to wait for the result
     * @param timeUnit The unit for the timeout arguemnt
     */
    public ParallelExecutor(long timeout, TimeUnit timeUnit) {

        // Zero is allowed. Polling then only accepts tasks that have already finished.
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }

        this.timeout = timeout;
        this.timeUnit = Objects.requireNonNull(timeUnit, "timeUnit");
    }

    /**
     * Executes all the tasks, blocking until all ended, one failed, the timeout passed or the thread was interrupted
     *
     * @param tasks The tasks to run
     */
    public void runAll(List<RunnableType> tasks) {

        // An empty list returns at once, without creating a pool of size zero, which would throw.
        if (tasks.isEmpty()) {
            return;
        }

        // One thread per task, so all tasks can run at the same time and none waits for a free
        // thread.
        var executor = Executors.newFixedThreadPool(tasks.size(),
                new NamedThreadFactory("ParallelizationWorker"));
        var completionService = new ExecutorCompletionService<>(executor);
        var futures = new ArrayList<Future<?>>(tasks.size());
        boolean completed = false;

        try {
            // TimeUnit.toNanos saturates, so very large timeouts in any unit become
            // Long.MAX_VALUE, which is treated as no limit.
            long timeoutNanos = timeUnit.toNanos(timeout);
            // This is the start time. The deadline is derived below by subtracting elapsed time
            // from timeoutNanos.
            long startNanos = System.nanoTime();

            for (var task : tasks) {
                futures.add(completionService.submit(task, null));
            }

            // No more submissions are needed. Workers then exit once their tasks finish, letting
            // awaitShutdown return.
            executor.shutdown();

            // Results are taken in completion order, so the first failure surfaces as soon as that
            // task ends, wherever it sits in the list.
            for (var i = 0; i < futures.size(); ++i) {
                Future<?> completedFuture;

                if (timeoutNanos == Long.MAX_VALUE) {
                    completedFuture = completionService.take();
                } else {
                    // The budget is shared across all tasks. With 10 s total and 7 s elapsed, the
                    // next poll waits at most 3 s.
                    var remaining = timeoutNanos - (System.nanoTime() - startNanos);
                    if (remaining < 0) remaining = 0;
                    completedFuture = completionService.poll(remaining, TimeUnit.NANOSECONDS);
                    if (completedFuture == null) {
                        throw new TimeoutException("Parallel work exceeded its timeout");
                    }
                }

                // Rethrows a worker's exception as ExecutionException, which aborts the loop.
                completedFuture.get();
            }

            completed = true;

        } catch (ExecutionException e) {
            throw new RuntimeException("Parallel worker failed", e.getCause());

        } catch (TimeoutException e) {
            throw new RuntimeException("Parallel work exceeded its timeout", e);

        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for parallel work", e);

        } finally {
            // On any failure, timeout or interrupt, the remaining tasks are cancelled with
            // interruption so the pool can terminate.
            if (!completed) {
                cancelAll(futures);
                executor.shutdownNow();
            }

            // Always waits for the workers to stop, so no worker thread outlives runAll.
            awaitShutdown(executor);
        }

    }

    private void cancelAll(List<Future<?>> futures) {

        for (var future : futures) {
            future.cancel(true);
        }

    }

    private void awaitShutdown(ExecutorService executor) {

        boolean interrupted = false;

        while (!executor.isTerminated()) {
            try {
                // The long wait is repeated until termination. An interrupt forces shutdownNow but
                // does not end the wait.
                executor.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                interrupted = true;
                executor.shutdownNow();
            }
        }

        // The interrupt is restored only after waiting is done, so it cannot cut the loop short.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

    }

}
