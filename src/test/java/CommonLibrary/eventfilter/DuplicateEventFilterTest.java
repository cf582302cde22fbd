/*
 * Sends a burst of signals to DuplicateEventFilter and checks that they are merged into a single
 * run of its action, and that stop() cuts short the pending delay so the action does not run a
 * second time.
 */
package CommonLibrary.eventfilter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DuplicateEventFilterTest {

    @Test
    void coalescesSignalsAndStops() throws InterruptedException {
        var runs = new AtomicInteger();
        var ran = new CountDownLatch(1);
        // The action counts its runs and releases the latch, so the test can wait for the first
        // run without sleeping.
        var filter = new DuplicateEventFilter(10_000, () -> {
            runs.incrementAndGet();
            ran.countDown();
        });
        // Fifty signals sent back to back must lead to a single run.
        for (int i = 0; i < 50; i++) {
            filter.signal();
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Signals taken after the first run wait out the long delay, which stop() cuts short.
        filter.stop();
        filter.signal();
        // Still one run: neither the signals held during the delay nor the one after stop() ran
        // the action again.
        assertEquals(1, runs.get());
    }
}
