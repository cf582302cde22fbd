/*
 * Checks how integer and long ranges are split into inclusive, indexed parts, how ParallelExecutor
 * runs tasks and reports a failure or timeout as the cause of a RuntimeException, and how
 * NamedThreadFactory builds thread names.
 */
package CommonLibrary.concurrency;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ParallelExecutorTest {

    /**
     * Renders each part as index:start-end, so a whole partition can be compared as one string.
     */
    private static String bounds(Iterable<IntRange> partition) {
        var text = new StringBuilder();
        for (var r : partition) {
            text.append(r.index()).append(':').append(r.start()).append('-').append(r.end()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void splitsRangesWithinTheirBounds() {
        // 0..10 holds 11 values; split into 3, each part takes up to ceil(11/3) = 4, giving 4, 4
        // and 3.
        assertEquals("0:0-3 1:4-7 2:8-10", bounds(new IntRangePartition(0, 10, 3)));
        // Only 3 values for 5 parts, so each part has one value and no empty parts are made.
        assertEquals("0:0-0 1:1-1 2:2-2", bounds(new IntRangePartition(0, 2, 5)));
        // 4 values into 3 parts gives a part size of ceil(4/3) = 2, so only two parts of 2 are
        // needed.
        assertEquals("0:0-1 1:2-3", bounds(new IntRangePartition(0, 3, 3)));
        var longs = new LongRangePartition(5, 6, 4);
        assertEquals(2, longs.size());
        // 5..6 into 4 parts likewise gives two one-value parts, and the last one ends at 6.
        assertEquals(6, longs.get(1).end());
    }

    @Test
    void runsRangesInParallelAndReportsFailures() {
        var sum = new AtomicLong();
        var tasks = new ArrayList<Runnable>();
        // The four parts cover 1..100 with no gap or overlap, so their sums must add up to 5050.
        for (var r : new LongRangePartition(1, 100, 4)) {
            tasks.add(() -> {
                for (long v = r.start(); v <= r.end(); v++) {
                    sum.addAndGet(v);
                }
            });
        }
        var executor = new ParallelExecutor<Runnable>(10, TimeUnit.SECONDS);
        executor.runAll(tasks);
        assertEquals(5050, sum.get());

        // The task's own exception comes back as the cause of the RuntimeException thrown by
        // runAll.
        var failure = assertThrows(RuntimeException.class, () -> executor.runAll(List.of(() -> {
            throw new IllegalStateException("boom");
        })));
        assertEquals("boom", failure.getCause().getMessage());

        // A 50 ms limit against a 10 s sleep, so runAll must give up and report a TimeoutException
        // as the cause.
        var slow = new ParallelExecutor<Runnable>(50, TimeUnit.MILLISECONDS);
        var timeout = assertThrows(RuntimeException.class, () -> slow.runAll(List.of(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag when the waiting task is cut short.
                Thread.currentThread().interrupt();
            }
        })));
        assertInstanceOf(TimeoutException.class, timeout.getCause());
    }

    @Test
    void namesThreadsByPrefixAndOrdinal() {
        var factory = new NamedThreadFactory("Worker");
        // Both threads come from one factory, so they share the pool number and differ only in the
        // thread counter, which starts at 1.
        String first = factory.newThread(() -> { }).getName();
        String second = factory.newThread(() -> { }).getName();
        assertTrue(first.matches("Worker-\\d+-thread-1"), first);
        assertEquals(first.replace("thread-1", "thread-2"), second);
    }
}
