package CommonLibrary.concurrency;

import java.util.concurrent.atomic.AtomicLong;

/** A positive, thread-safe ordinal counter that reports ordinal-space exhaustion after wraparound. */
final class OrdinalCounter {

    private final AtomicLong counter;

    /**
     * Creates an ordinal counter with a positive starting value.
     *
     * @param firstValue the first ordinal returned by {@link #next()}
     * @throws IllegalArgumentException if {@code firstValue} is not positive
     */
    OrdinalCounter(long firstValue) {

        // Zero and negatives are rejected because a non-positive value marks the counter as
        // exhausted.
        if (firstValue <= 0) {
            throw new IllegalArgumentException("firstValue must be positive");
        }

        this.counter = new AtomicLong(firstValue);

    }

    /**
     * Returns the current ordinal and advances the counter.
     *
     * @return the next positive ordinal
     * @throws IllegalStateException if the ordinal space has been exhausted
     */
    long next() {

        long current;
        long next;

        do {
            current = counter.get();
            // Reached only after Long.MAX_VALUE has been handed out. From then on every call
            // throws.
            if (current <= 0) {
                throw new IllegalStateException("Named thread ordinal space exhausted");
            }
            // Wraps to 0 instead of overflowing, so Long.MAX_VALUE is returned exactly once and no
            // negative ordinal is ever produced.
            next = current == Long.MAX_VALUE ? 0L : current + 1L;
        } while (!counter.compareAndSet(current, next));

        return current;

    }

}
