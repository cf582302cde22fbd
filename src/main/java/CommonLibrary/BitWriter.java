/*
 * Packs bit fields into a Netty ByteBuf least significant bit first, the same order BitReader
 * reads, and writes each byte as soon as eight bits are pending. Leftover bits wait until flush
 * pads them with zero high bits into one last byte.
 */
package CommonLibrary;

import io.netty.buffer.ByteBuf;

public class BitWriter {

    private final ByteBuf buffer;
    private int bitBuffer;
    private int bitCount;

    public BitWriter(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public void writeBits(int value, int bits) {
        // The value is masked to its width first, so writeBits(0x1F, 3) stores only 0b111.
        bitBuffer |= (value & ((1 << bits) - 1)) << bitCount;
        bitCount += bits;
        while (bitCount >= 8) {
            buffer.writeByte((byte) (bitBuffer & 0xFF));
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    public void flush() {
        if (bitCount > 0) {
            buffer.writeByte((byte) (bitBuffer & 0xFF));
            bitBuffer = 0;
            bitCount = 0;
        }
    }

}
