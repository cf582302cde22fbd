package CommonLibrary.frame;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Reservation state for one frame being assembled. */

public final class FrameAssembler {

    /**
     * Marks that no payload size is currently reserved. Valid sizes are never negative, so -1
     * cannot collide with one.
     */
    private static final long UNSET_SIZE = -1L;

    private final int maximumPayloadBytes;
    private final int assemblyTimeoutSeconds;
    private final ByteBudget sharedBudget;

    private boolean started;
    private long reservedPayloadBytes = UNSET_SIZE;
    /**
     * Bumped on every start and reset, so a timeout task armed for an earlier assembly sees a
     * mismatch and does nothing.
     */
    private long timeoutGeneration;
    /**
     * Fields are unsynchronized. The timeout task runs on context.executor(), so calls from any
     * other thread would race with it.
     */
    private ScheduledFuture<?> timeoutFuture;

    /**
     * Constructor
     *
     * @param maximumPayloadBytes The maximum payload size
     * @param assemblyTimeoutSeconds The timeout in seconds
     * @param sharedBudget The shared budget for all assemblies
     */
    public FrameAssembler(int maximumPayloadBytes, int assemblyTimeoutSeconds, ByteBudget sharedBudget) {

        if (maximumPayloadBytes < 1) {
            throw new IllegalArgumentException("maximumPayloadBytes must be positive");
        }
        if (assemblyTimeoutSeconds < 1) {
            throw new IllegalArgumentException("assemblyTimeoutSeconds must be positive");
        }
        if (sharedBudget == null) {
            throw new IllegalArgumentException("sharedBudget must not be null");
        }

        this.maximumPayloadBytes = maximumPayloadBytes;
        this.assemblyTimeoutSeconds = assemblyTimeoutSeconds;
        this.sharedBudget = sharedBudget;

    }

    /**
     * Start accumulation and arm the timeout on the channel event executor.
     *
     * @param context The channel context
     */
    public void start(ChannelHandlerContext context) {

        // Calling start again while already started keeps the original deadline and does not arm a
        // second timer.
        if (started) {
            return;
        }

        started = true;
        long generation = ++timeoutGeneration;
        timeoutFuture = context.executor().schedule(
                new AssemblyTimeoutTask(this, context, generation),
                assemblyTimeoutSeconds,
                TimeUnit.SECONDS);

    }

    /**
     * Reserve the declared payload size in the shared budget. Repeating the same value is idempotent.
     *
     * @param payloadBytes The declared payload size in bytes
     * @return true when the payload may be accepted, otherwise false
     */
    public boolean acceptFrame(int payloadBytes) {

        // Call start first. Accepting without a running timeout would let a reservation stay held
        // with nothing to release it.
        if (!started) {
            throw new IllegalStateException("Frame accumulation has not started");
        }
        if (payloadBytes < 0 || payloadBytes > maximumPayloadBytes) {
            return false;
        }

        // Only one reservation per assembly. Repeating the same size returns true without
        // reserving again, and a different size is refused.
        if (reservedPayloadBytes != UNSET_SIZE) {
            return reservedPayloadBytes == payloadBytes;
        }

        // When the shared budget is full, nothing is recorded, so a later call may retry.
        if (!sharedBudget.tryReserve(payloadBytes)) {
            return false;
        }

        reservedPayloadBytes = payloadBytes;

        return true;

    }

    /** Release assembly budget and timeout after a frame is complete. */
    public void complete() {
        resetState();
    }

    /** Release assembly budget and timeout after an accumulation failure. */
    public void abort() {
        resetState();
    }

    /** The maximum payload size accepted. */
    public int getMaximumPayloadBytes() {
        return maximumPayloadBytes;
    }

    void onTimeout(ChannelHandlerContext context, long generation) {

        // Ignores stale tasks from an assembly that has already completed, aborted or restarted.
        if (!started || timeoutGeneration != generation) {
            return;
        }

        // Cleared first so resetState does not cancel the future that is currently running this
        // method.
        timeoutFuture = null;
        resetState();
        context.close();

    }

    /**
     * Safe to call repeatedly. The budget is released only while a size is recorded, and exactly
     * that size is released.
     */
    private void resetState() {

        if (reservedPayloadBytes != UNSET_SIZE) {
            sharedBudget.release(reservedPayloadBytes);
            reservedPayloadBytes = UNSET_SIZE;
        }

        started = false;
        // Invalidates any timeout task that is already queued, even if the cancel below comes too
        // late.
        timeoutGeneration++;

        var future = timeoutFuture;
        timeoutFuture = null;

        if (future != null) {
            // Passing false means a task that has already begun is not interrupted. The generation
            // check above makes it a no-op.
            future.cancel(false);
        }

    }

}
