/*
 * Thin wrappers over Long.compress and Integer.compress, which gather the bits of value selected
 * by mask into the low end of the result.
 */
package CommonLibrary.Functions;

/**
 * The JDK's bit compress (Java 19 and later); BitUtils only links it when USE_NATIVE_BITS.
 */
final class BitCompress {

    private BitCompress() {
    }

    static long compressBits(long value, long mask) {
        return Long.compress(value, mask);
    }

    static int compressBits(int value, int mask) {
        return Integer.compress(value, mask);
    }
}
