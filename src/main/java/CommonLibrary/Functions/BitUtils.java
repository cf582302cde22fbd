/*
 * Tables of powers of two and of masks are built once in the static initializer.
 * parallelBitExtract hands its inputs to BitCompress when the runtime reports version 19 or later,
 * and otherwise to a loop that packs the bits chosen by a mask into the low end of the result. A
 * long also serves as a row of 5-bit slots, slot k holding bits 5k to 5k+4, which the slot methods
 * read, set and remove. The rest tests 1-based bit positions, counts bits, packs pairs of ints or
 * shorts, and moves longs to and from little-endian bytes in arrays and streams.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitUtils {

    /**
     * Decided once when the class loads, so every parallelBitExtract call takes the same path.
     */
    private static final boolean USE_NATIVE_BITS = isJava19OrLater();

    /**
     * Five low bits set, the width of one slot; a long holds 12 full slots.
     */
    public static final long SLOT_MASK = 31L;

    /**
     * Entry i equals 1 << i; the doubling reaches the sign bit, so the last int entry is
     * Integer.MIN_VALUE and the last long entry Long.MIN_VALUE.
     */
    public static final int[] POWERS_OF_TWO_INT = new int[32];
    public static final long[] POWERS_OF_TWO_LONG = new long[64];

    /**
     * SUFFIX_MASKS_x[i] sets bit i and every bit above it, PREFIX_MASKS_x[i] every bit below i;
     * for ints, index 4 gives 0xFFFFFFF0 and 0xF, and index 0 gives -1 and 0.
     */
    public static final int[] SUFFIX_MASKS_INT = new int[32];
    public static final long[] SUFFIX_MASKS_LONG = new long[64];

    public static final int[] PREFIX_MASKS_INT = new int[32];
    public static final long[] PREFIX_MASKS_LONG = new long[64];

    static {
        POWERS_OF_TWO_INT[0] = 1;
        for (int i = 1; i < POWERS_OF_TWO_INT.length; ++i)
            POWERS_OF_TWO_INT[i] = POWERS_OF_TWO_INT[i - 1] << 1;

        POWERS_OF_TWO_LONG[0] = 1;
        for (int i = 1; i < POWERS_OF_TWO_LONG.length; ++i)
            POWERS_OF_TWO_LONG[i] = POWERS_OF_TWO_LONG[i - 1] << 1;

        for (int i = 0; i < POWERS_OF_TWO_INT.length; ++i) {
            for (int j = i; j < POWERS_OF_TWO_INT.length; ++j)
                SUFFIX_MASKS_INT[i] |= POWERS_OF_TWO_INT[j];
            for (int j = 0; j < i; ++j)
                PREFIX_MASKS_INT[i] |= POWERS_OF_TWO_INT[j];
        }

        for (int i = 0; i < POWERS_OF_TWO_LONG.length; ++i) {
            for (int j = i; j < POWERS_OF_TWO_LONG.length; ++j)
                SUFFIX_MASKS_LONG[i] |= POWERS_OF_TWO_LONG[j];
            for (int j = 0; j < i; ++j)
                PREFIX_MASKS_LONG[i] |= POWERS_OF_TWO_LONG[j];
        }
    }


    /**
     * Throws even when reached through reflection, so the class cannot be instantiated.
     */
    private BitUtils() {
        throw new CommonException("shouldn't call this");
    }


    private static boolean isJava19OrLater() {
        // A missing property falls back to 1.8; a value that is not a plain decimal number, such
        // as one with two dots, counts as below 19.
        String versionStr = System.getProperty("java.specification.version", "1.8");
        try {
            // Handle versions like "1.8", "9", "19", "21"
            double version = Double.parseDouble(versionStr);
            return version >= 19;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static long parallelBitExtract(long bits, long extractMask) {
        if (USE_NATIVE_BITS) {
            return BitCompress.compressBits(bits, extractMask);
        }
        return parallelBitExtractPolyfill(bits, extractMask);
    }

    public static int parallelBitExtract(int bits, int extractMask) {
        if (USE_NATIVE_BITS) {
            return BitCompress.compressBits(bits, extractMask);
        }
        // Widening without sign extension keeps the loop from seeing copies of the sign bit above
        // bit 31, and the result fits back into an int because the mask has at most 32 set bits.
        return (int) parallelBitExtractPolyfill(Integer.toUnsignedLong(bits), Integer.toUnsignedLong(extractMask));
    }

    /**
     * Example: bits 0b1110 with mask 0b1010 gives val 0b1010; its bit 1 lands at position 0 and
     * its bit 3 at position 1, since one mask bit lies below it, so the result is 0b11.
     */
    private static long parallelBitExtractPolyfill(long bits, long extractMask) {
        long result = 0;
        long val = bits & extractMask;

        while (val != 0) {
            // 1. Find the rightmost 1-bit in valid val
            long oneVal = val & -val;

            // 2. Count how many 1-bits in extractMask are to the right of this set bit.
            // This count determines where the bit moves to in the result.
            // (extractMask & (oneVal - 1)) isolates the bits of extractMask to the right of the current 1-bit.
            // bitCount gives the number of those bits.
            int destPos = Long.bitCount(extractMask & (oneVal - 1));

            // 3. Set the bit in the result at the calculated position
            result |= (1L << destPos);

            // 4. Remove the processed bit from val
            val &= (val - 1);
        }
        return result;
    }

    public static byte toByte(int value) {
        // Keeps only the low 8 bits: 200 becomes -56.
        return (byte) value;
    }

    public static int toUnsigned(byte value) {
        // Reverses toByte for the low 8 bits: -56 becomes 200.
        return value & 0xFF;
    }

    /**
     * XOR only sets slotValue if the slot is zero beforehand and slotValue fits in 5 bits. Slot 2
     * shifts by 10.
     */
    public static long appendSlot(long name, long slotValue, int slot) {
        return name ^ (slotValue << slot * 5);
    }

    /**
     * Removes the lowest of the first numSlots slots that holds value and shifts the slots above
     * it down. Example: with slots 3, 7, 9 from slot 0 up, removing 7 calls removeSlot at slot 1
     * and leaves 3, 9. Slot 0 and the last slot take shortcuts: a plain shift right by 5, or
     * clearing everything from that slot up.
     */
    public static long removeFirstSlotValue(long name, int value, int numSlots) {
        for (int i = 0; i < numSlots; ++i) {
            int slotValue = (int) ((name >> i * 5) & SLOT_MASK);
            if (slotValue == value) {
                if (i == 0)
                    return name >> 5;
                if (i == numSlots - 1)
                    return name & ~(-1L << i * 5);
                return removeSlot(name, i);
            }
        }
        // Reached only when no slot among the first numSlots matched; both numbers are printed in
        // binary.
        throw new IllegalArgumentException("didn't find [" + toGroupedBinaryString(value, 32, true) + "] in [" + toGroupedBinaryString(name, 32, true) + "]");
    }

    public static long removeSlotValueInRange(long name, int value, int maxInc, int numSlots) {
        // The searched value and the replacement must each fit in one slot, 0 to 31.
        if (value < 0 || value >= 32)
            throw new IllegalArgumentException();
        if (maxInc < 0 || maxInc >= 32)
            throw new IllegalArgumentException();
        // The first slot equal to value is overwritten with maxInc, and every other slot keeps its
        // position.
        for (int i = 0; i < numSlots; ++i) {
            int slotValue = (int) ((name >> i * 5) & SLOT_MASK);
            if (slotValue == value) {
                return setSlot(name, i, maxInc);
            }
        }
        throw new IllegalArgumentException("didn't find [" + toGroupedBinaryString(value, 32, true) + "] to remove in [" + toGroupedBinaryString(name, 32, true) + "]");
    }

    public static long setSlot(long bits, int slot, long val) {
        long bitShift = slot * 5L;
        // The slot's 5 bits are cleared before val is XOR-ed in, so the XOR acts as OR there; val
        // is not masked, so only a value from 0 to 31 stays inside the slot.
        long s = bits & ~(SLOT_MASK << bitShift);
        return s ^ (val << bitShift);
    }

    public static long removeSlot(long bits, int slot) {
        // slotMask covers the slot and everything above it. Example with slot 1: high takes the
        // bits from position 10 up, moved down to position 5, and low keeps slot 0, so slot 1
        // drops out. The arithmetic shift copies the sign bit into the top five bits.
        long slotMask = -1L << slot * 5;
        long high = (bits >> 5) & slotMask;
        long low = bits & ~slotMask;
        return high ^ low;
    }


    public static boolean isBitSet(byte nums, byte bit) {
        // Positions are 1-based: bit 1 tests the lowest bit, and bit 8 tests the sign bit of a
        // byte.
        short index = (short) (0x1 << (bit - 1));
        return (index & nums) == index;
    }

    public static boolean isBitSet(short nums, short bit) {
        short index = (short) (0x1 << (bit - 1));
        return (index & nums) == index;
    }


    public static boolean isBitSet(int nums, int bit) {
        int index = 0x1 << (bit - 1);
        return (index & nums) == index;
    }

    public static boolean isBitSet(long nums, long bit) {
        long index = 0x1L << (bit - 1);
        return (index & nums) == index;
    }


    public static boolean isBitClear(int nums, int bit) {
        int index = 0x1 << (bit - 1);
        return (index & nums) != index;
    }

    /**
     * Groups of 5 line up with the slot width, so each dash-separated group is one slot.
     */
    public static String toSlotString(long bits, boolean skipLeadingZeros) {
        return toGroupedBinaryString(bits, 5, skipLeadingZeros);
    }

    public static String toSlotStringSplit(long bits, int groupSize, boolean skipLeadingZeros, int split) {
        // The low split bits are the grouped string's last group, a dash and split digits.
        String rem = toGroupedBinaryString(bits, split, false);
        rem = rem.substring(rem.length() - split - 1);
        return toGroupedBinaryString(bits >> split, groupSize, skipLeadingZeros) + rem;
    }

    /**
     * Walks from 1-based bit 32 down to bit 1 and puts a dash before each bit whose position is a
     * multiple of groupSize, except at the very start. Example: 5 with groupSize 4 gives 101 when
     * skipping leading zeros, and 0000-0000-0000-0000-0000-0000-0000-0101 otherwise. Zero with
     * skipLeadingZeros gives an empty string.
     */
    public static String toGroupedBinaryString(int val, int groupSize, boolean skipLeadingZeros) {
        boolean first = false;
        StringBuilder sb = new StringBuilder();
        for (long i = 32; i > 0; i--) {
            boolean incr = i % groupSize == 0 && !sb.toString().isEmpty();
            if (isBitSet(val, i)) {
                first = true;
                if (incr) sb.append("-1");
                else sb.append("1");
            } else if (!(!first && skipLeadingZeros)) {
                if (incr) sb.append("-0");
                else sb.append("0");
            }
        }
        return sb.toString();
    }

    public static String toGroupedBinaryString(long val, int groupSize, boolean skipLeadingZeros) {
        boolean first = false;
        StringBuilder sb = new StringBuilder();
        // Without skipping, a copy of the sign bit goes first, so the string holds 65 digits, with
        // a dash right after that first digit when groupSize divides 64.
        if (!skipLeadingZeros) {
            if (val < 0) {
                sb = new StringBuilder("1");
            } else {
                sb = new StringBuilder("0");
            }
        }
        for (long i = 64; i > 0; i--) {
            boolean incr = i % groupSize == 0 && !sb.toString().isEmpty();
            if (isBitSet(val, i)) {
                first = true;
                if (incr) sb.append("-1");
                else sb.append("1");
            } else if (!(!first && skipLeadingZeros)) {
                if (incr) sb.append("-0");
                else sb.append("0");
            }
        }
        return sb.toString();
    }

    public static int leadingZeros(int i) {
        // Counts the zero bits below the lowest set bit by halving the search window: each left
        // shift that stays nonzero proves the remaining low bits hold a set bit. Example: 8 gives
        // 3, and an input of 0 gives 31.
        int n = 31;
        int y = i << 16;
        if (y != 0) {
            n -= 16;
            i = y;
        }
        y = i << 8;
        if (y != 0) {
            n -= 8;
            i = y;
        }
        y = i << 4;
        if (y != 0) {
            n -= 4;
            i = y;
        }
        y = i << 2;
        if (y != 0) {
            n -= 2;
            i = y;
        }
        return n - ((i << 1) >>> 31);
    }

    public static int trailingZeros(int i) {
        // Returns the 0-based position of the highest set bit, 31 minus the leading zero count,
        // found by testing whether the top half, quarter, eighth and so on are empty. Example: 8
        // gives 3, while 1 and 0 both give 0.
        int n = 1;
        if (i >>> 16 == 0) {
            n += 16;
            i <<= 16;
        }
        if (i >>> 24 == 0) {
            n += 8;
            i <<= 8;
        }
        if (i >>> 28 == 0) {
            n += 4;
            i <<= 4;
        }
        if (i >>> 30 == 0) {
            n += 2;
            i <<= 2;
        }
        return 31 - (n - (i >>> 31));
    }

    public static boolean isPowerOfTwo(int i) {
        // True when at most one bit is set, which includes 0 and Integer.MIN_VALUE.
        return (i ^ Integer.lowestOneBit(i)) == 0;
    }

    public static long packInts(int a, int b) {
        // Puts a's 32 bits in the low half and b's in the high half without sign extension: a =
        // -1, b = 2 gives 0x00000002FFFFFFFF. For a negative input the sign bit is cleared before
        // widening and set again at its new place.
        long x;
        if (a >= 0) x = a;
        else x = (long) (a ^ 0x80000000) ^ 0x80000000L;

        if (b >= 0) return x | ((long) b << 32);

        return ((0x8000000000000000L ^ ((long) (b ^ 0x80000000)) << 32)) | x;
    }

    public static int packShorts(short a, short b) {
        // Same layout on 16 bits: a in the low half and b in the high half, so a = -1, b = 1 gives
        // 0x0001FFFF.
        int x;
        if (a >= 0) x = a;
        else x = (a ^ 0xFFFF8000 ^ 0x8000);

        if (b >= 0) return x | (b << 16);

        return ((0x80000000 ^ ((b ^ 0xFFFF8000) << 16))) | x;
    }

    public static int bitLength(int nums) {
        // Counts right shifts until nothing is left: 5 gives 3, and 0 or any negative input gives
        // 0.
        int v = 0;
        while (nums > 0) {
            v++;
            nums >>= 1;
        }
        return v;
    }

    public static long readLittleEndianLong(byte[] arr, int startInd, int len) {
        long s = 0L;
        // The first byte is the least significant: bytes 0x01, 0x02 with len 2 give 0x0201.
        for (int i = 0; i < len; ++i) s |= (arr[startInd + i] & 0xFFL) << (8 * i);
        return s;
    }

    public static void writeLittleEndian(byte[] arr, int writeInd, long n, int len) {
        // Writes the low len bytes of n, lowest first, the inverse of readLittleEndianLong.
        for (int i = 0; i < len; ++i) arr[writeInd + i] = (byte) (n >>> (8 * i));
    }

    public static long readLong(InputStream is, int len) {
        long n = 0;
        try {
            // An end of stream before len bytes fails the read.
            for (int i = 0; i < len; ++i) {
                int b = is.read();
                if (b < 0) throw new EOFException();
                n |= (b & 0xFFL) << (8 * i);
            }
        } catch (IOException e) {
            // Callers only see the unchecked CommonException, with the IOException, including the
            // EOF above, as its cause.
            throw new CommonException("unable to read long ", e);
        }
        return n;
    }

    public static void writeLong(OutputStream os, long n, int len) {
        try {
            // Same byte order as readLong, so the low len bytes of n read back when readLong uses
            // the same len.
            for (int i = 0; i < len; ++i) os.write((byte) (n >>> (8 * i)));
        } catch (IOException e) {
            throw new CommonException("unable to write long ", e);
        }
    }

    public static byte[] toBytes(long[] arr) {
        // Layout: a 4-byte little-endian count, then each long as 8 little-endian bytes, so {1}
        // becomes 12 bytes; readLongArray with start 4 and that count reads it back.
        byte[] bytes = new byte[arr.length * 8 + 4];
        writeIntLE(bytes, arr.length);
        int i = 4;
        for (long l : arr) {
            writeLongLE(bytes, i, l);
            i += 8;
        }
        return bytes;
    }

    public static byte[] toBytesWithoutHeader(long[] arr) {
        // Same long layout with no count; readLongArray(arr, len) reads it back from index 0.
        byte[] bytes = new byte[arr.length * 8];
        int i = 0;
        for (long l : arr) {
            writeLongLE(bytes, i, l);
            i += 8;
        }
        return bytes;
    }

    private static void writeLongLE(byte[] arr, int i, long l) {
        arr[i++] = (byte) (l);
        arr[i++] = (byte) (l >>> 8);
        arr[i++] = (byte) (l >>> 16);
        arr[i++] = (byte) (l >>> 24);
        arr[i++] = (byte) (l >>> 32);
        arr[i++] = (byte) (l >>> 40);
        arr[i++] = (byte) (l >>> 48);
        arr[i] = (byte) (l >>> 56);
    }

    private static void writeIntLE(byte[] arr, int num) {
        // Always writes at index 0, where toBytes keeps its header.
        int i = 0;
        arr[i++] = (byte) (num);
        arr[i++] = (byte) (num >>> 8);
        arr[i++] = (byte) (num >>> 16);
        arr[i] = (byte) (num >>> 24);
    }

    public static long[] readLongArray(byte[] arr, int len) {
        long[] nums = new long[len];
        int ind = 0;
        for (int j = 0; j < nums.length; ++j) {
            nums[j] = readLongLE(arr, ind);
            ind += 8;
        }
        return nums;
    }

    public static long[] readLongArray(byte[] arr, int startInd, int len) {
        long[] nums = new long[len];
        int ind = startInd;
        for (int j = 0; j < nums.length; ++j) {
            nums[j] = readLongLE(arr, ind);
            ind += 8;
        }
        return nums;
    }

    private static long readLongLE(byte[] arr, int i) {
        // & binds tighter than |, so each byte is masked to 0 to 255 before shifting and no sign
        // bits leak into the higher bytes.
        return 0L | arr[i++] & 0xFF
                | (arr[i++] & 0xFFL) << 8
                | (arr[i++] & 0xFFL) << 16
                | (arr[i++] & 0xFFL) << 24
                | (arr[i++] & 0xFFL) << 32
                | (arr[i++] & 0xFFL) << 40
                | (arr[i++] & 0xFFL) << 48
                | (arr[i] & 0xFFL) << 56;
    }
}
