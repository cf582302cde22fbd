/*
 * Byte bounds for serialized data plus two checks. checkOutboundLength validates a length and
 * narrows it to int, rejecting negatives and anything over the given or default maximum.
 * checkWireLength always rejects negatives, but only applies its maximum inside a BoundsScope.
 */
package CommonLibrary.Serialization;

/**
 * Length bounds for serialized data and the checks that enforce them.
 */
public final class Limits {

    public static final int SMALL_BOUND = 65_536;
    public static final int MEDIUM_BOUND = 16_777_216;
    public static final int LARGE_BOUND = 33_554_432;

    /**
     * 2^26 bytes; used by the two-argument checkOutboundLength and by
     * PayloadCodec.writeLengthPrefixed.
     */
    public static final int DEFAULT_MAX_LENGTH = 67_108_864;

    public static final int MAX_FIELD_SIZE = 65_536;

    public static final int MAX_MESSAGE_SIZE = 1_000_000;

    public static final int MAX_PAYLOAD_SIZE = 1_000_000;

    public static final int MAX_RECORD_SIZE = 100_000;

    public static final int MAX_DEPTH = 5;


    private Limits() {
    }

    /**
     * A negative length is reported before a bad maximum is. The cast is lossless because the
     * length lies between 0 and an int maximum. Example: 70,000,000 against DEFAULT_MAX_LENGTH
     * 67,108,864 throws SerializationBoundsException.
     */
    public static int checkOutboundLength(long length, int max, String description) {
        if (length < 0) {
            throw new SerializationBoundsException(description + " has negative length " + length);
        }
        if (max < 0) {
            throw new IllegalArgumentException("maximum must be non-negative");
        }
        if (length > max) {
            throw new SerializationBoundsException(description + " length " + length
                    + " exceeds outbound bounds [0, " + max + "]");
        }
        return (int) length;
    }

    public static int checkOutboundLength(long length, String description) {
        return checkOutboundLength(length, DEFAULT_MAX_LENGTH, description);
    }

    /** The upper bound is only enforced while a {@link BoundsScope} is active on this thread. */
    public static void checkWireLength(int length, int max, String description) {
        if (length < 0) {
            throw new SerializationBoundsException(description + " has negative length " + length);
        }
        // The scope is a per-thread nesting depth, so a check on another thread, or after the
        // outermost scope closes, skips the upper bound.
        if (!BoundsScope.isActive()) {
            return;
        }
        if (length > max) {
            throw new SerializationBoundsException(description + " length " + length
                    + " exceeds wire bounds [0, " + max + "]");
        }
    }
}
