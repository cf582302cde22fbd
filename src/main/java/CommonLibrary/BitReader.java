/*
 * Reads bit fields from a Netty ByteBuf by pulling whole bytes into an int accumulator only when
 * too few bits are held, then handing out the low bits. Leftover bits persist between calls, so
 * reset must drop them before byte-aligned reading resumes.
 */
package CommonLibrary;

import io.netty.buffer.ByteBuf;

public class BitReader {

    private final ByteBuf buffer;
    private int bitBuffer;
    private int bitCount;

    public BitReader(ByteBuf buffer) {
        this.buffer = buffer;
    }

    // Bits are taken least significant first from each byte
    public int readBits(int n) {
        while (bitCount < n) {
            try {
                int b = buffer.readUnsignedByte() & 0xFF;
                // Each new byte lands above the bits already held: with 3 bits held, a byte 0xAB
                // fills bits 3 to 10 and the count becomes 11.
                bitBuffer |= b << bitCount;
                bitCount += 8;
            } catch (Exception e) {
                throw new RuntimeException("Unexpected end of buffer while reading bits", e);
            }
        }
        // The mask keeps exactly n low bits, e.g. n=3 gives 0b111, and those bits are then shifted
        // out of the accumulator.
        int result = bitBuffer & ((1 << n) - 1);
        bitBuffer >>>= n;
        bitCount -= n;
        return result;
    }

    public void reset() {
        bitBuffer = 0;
        bitCount = 0;
    }

}
