/*
 * Static estimates of heap bytes for arrays and strings. Each object is rounded up to a multiple
 * of 8 on its own before any sum.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

/**
 * Rough heap sizes on a 64-bit JVM with compressed references: a 16-byte array header plus the
 * elements, rounded up to 8 bytes.
 */
public class MemoryEstimator {

    private static final int ARRAY_HEADER = 16, STRING_HEADER = 24;

    private MemoryEstimator() {
        throw new CommonException("shouldn't call this");
    }

    /** An array of length 8-byte elements (long[] or double[]). */
    public static long estimateArrayBytes64(int length) {
        // Length 3 gives 16 + 24 = 40, which is already aligned.
        return align(ARRAY_HEADER + 8L * length);
    }

    public static long estimateByteArrayBytes(int length) {
        // Length 5 gives 21, which rounds up to 24.
        return align(ARRAY_HEADER + (long) length);
    }

    /** The String object and its backing array, taken as two bytes a char. */
    public static long sizeOfString(String s) {
        // For "abc", align(24) is 24 and align(16 + 6) is 24, giving 48 in total.
        return align(STRING_HEADER) + align(ARRAY_HEADER + 2L * s.length());
    }

    private static long align(long bytes) {
        // Adding 7 and then clearing the low three bits rounds up, so 17 becomes 24 and 16 stays
        // 16.
        return (bytes + 7) & ~7L;
    }
}
