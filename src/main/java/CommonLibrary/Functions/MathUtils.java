/*
 * Small arithmetic helpers: a sign-bit flip that makes signed longs order correctly as unsigned,
 * and a parity test.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

public class MathUtils {

    private MathUtils() {
        throw new CommonException("shouldn't call this");
    }

    /**
     * Flips the sign bit of each value in place, so signed ascending values stay ascending when
     * compared as unsigned.
     */
    public static void flipSignBits(long[] values) {
        for (int i = 0; i < values.length; i++)
            values[i] ^= Long.MIN_VALUE;
    }

    /** Undoes flipSignBits (the same XOR). */
    public static void unflipSignBits(long[] values) {
        flipSignBits(values);
    }

    public static boolean isEven(int value) {
        // This also holds for negatives: -3 & 1 is 1, so -3 is odd.
        return (value & 1) == 0;
    }
}
