package CommonLibrary.frame;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks total payload bytes reserved by all assemblies sharing one budget.
 */
public final class ByteBudget {

    /**
     * Fixed upper bound, at least 1, on the sum of all current reservations.
     */
    private final long capacity;

    /**
     * Total reserved and not yet released, kept between 0 and capacity by the CAS loops below.
     */
    private final AtomicLong inFlightBytes = new AtomicLong();

    /**
     * Constructor
     * 
     * @param maximumBytes The limit
     */
    public ByteBudget(long maximumBytes) {

        if (maximumBytes < 1) {
            throw new IllegalArgumentException("maximumBytes must be positive");
        }

        this.capacity = maximumBytes;

    }

    /**
     * Reserve a payload without exceeding the configured capacity.
     *
     * @param bytes The payload size to reserve
     * @return true when the reservation succeeded, otherwise false
     */
    public boolean tryReserve(long bytes) {

        // Negative or oversized requests are rejected up front, so a single request can never
        // exceed the capacity.
        if (bytes < 0 || bytes > capacity) {
            return false;
        }

        long current;

        do {
            current = inFlightBytes.get();
            // Comparing against capacity - current avoids overflowing current + bytes. With
            // capacity 100 and 70 reserved, 30 fits and 31 is refused.
            if (bytes > capacity - current) {
                return false;
            }
        } while (!inFlightBytes.compareAndSet(current, current + bytes));

        return true;

    }

    /**
     * Release a previously reserved payload.
     * 
     * @param bytes The bytes to release
     */
    public void release(long bytes) {

        if (bytes < 0) {
            throw new IllegalArgumentException("bytes must not be negative");
        }

        long current;

        do {
            current = inFlightBytes.get();
            // Releasing more than is reserved throws rather than letting the counter go negative.
            if (bytes > current) {
                throw new IllegalStateException("Released more in-flight bytes than reserved");
            }
        } while (!inFlightBytes.compareAndSet(current, current - bytes));

    }

    /** Gets the capacity */
    public long getCapacity() {
        return capacity;
    }

    /** Gets the number of bytes in flight */
    public long getInFlightBytes() {
        return inFlightBytes.get();
    }

}
