/*
 * Tests several small utilities in turn: cycling and named lookup of size multipliers,
 * human-readable data sizes and lookup of byte-coded constants; a bit writer and reader sharing
 * one Netty buffer; percentage shares in a weighted bag; and seeking and chunked reading of a
 * file. Each test builds its own inputs, so the tests share no state and can run in any order.
 */
package CommonLibrary;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SizesBitsAndBagsTest {

    /**
     * Minimal subclass giving findByCode a constant to find; the code 200 is passed as an int and
     * must come back as the same instance.
     */
    static final class Flag extends ByteEnum<Flag> {
        static final Flag HIGH = new Flag(200);

        Flag(int code) {
            super(code);
        }
    }

    @Test
    void multipliersAndDataSizes() {
        assertSame(Multiplier.KILO, Multiplier.BYTES.next());
        // next() wraps from the largest multiplier back to BYTES rather than failing.
        assertSame(Multiplier.BYTES, Multiplier.GIGA.next());
        assertSame(Multiplier.MEGA, Multiplier.fromName("MEGA"));
        // fromName accepts only the constant's own name, so the unit abbreviation is rejected.
        assertThrows(IllegalArgumentException.class, () -> Multiplier.fromName("MB"));
        // 1,500,000 bytes is expected to print as "1 MB": the whole number of megabytes is shown
        // and the half is dropped.
        assertEquals("1 MB", new DataSize(1_500_000).toString());
        assertSame(Flag.HIGH, ByteEnum.findByCode(Flag.class, 200));
    }

    @Test
    void bitsRoundTripAndRefuseReadingPastTheEnd() {
        ByteBuf buf = Unpooled.buffer();
        BitWriter writer = new BitWriter(buf);
        writer.writeBits(5, 3);
        writer.writeBits(100, 7);
        writer.writeBits(3000, 12);
        writer.writeBits(1, 1);
        // The widths add up to 3 + 7 + 12 + 1 = 23 bits, and flush pads the last partial byte,
        // giving the 3 bytes checked next.
        writer.flush();
        assertEquals(3, buf.readableBytes());
        BitReader reader = new BitReader(buf);
        assertEquals(5, reader.readBits(3));
        assertEquals(100, reader.readBits(7));
        assertEquals(3000, reader.readBits(12));
        assertEquals(1, reader.readBits(1));
        // Only the single padding bit is left after the 23 bits, so asking for 8 more must throw
        // rather than return padding.
        assertThrows(RuntimeException.class, () -> reader.readBits(8));
    }

    @Test
    void weightedBagPercentages() {
        WeightedBag<String> bag = new WeightedBag<>();
        bag.setCount("a", 2);
        bag.setCount("b", 1);
        bag.setCount("c", 1);
        bag.computePercentages();
        // a has 2 of the 4 counts, which is 50%; b and c have 1 each, which is 25%.
        assertEquals(50, bag.getPercentage("a"));
        assertEquals(25, bag.getPercentage("b"));
        assertEquals(25, bag.getPercentage("c"));
        WeightedBag<String> same = new WeightedBag<>();
        same.setCount("a", 2);
        same.setCount("b", 1);
        same.setCount("c", 1);
        same.computePercentages();
        // Two bags built with the same counts must be equal and hash alike, so a bag can serve as
        // a map key.
        assertEquals(bag, same);
        assertEquals(bag.hashCode(), same.hashCode());

        // 60 keys: the floor drops to 1, so the shares still sum to 100 with key 0 the largest
        WeightedBag<Integer> many = new WeightedBag<>();
        for (int i = 0; i < 60; i++)
            many.setCount(i, i == 0 ? 1000 : 1);
        many.computePercentages();
        int sum = many.getPercentage(0);
        for (int i = 1; i < 60; i++) {
            sum += many.getPercentage(i);
            assertTrue(many.getPercentage(0) > many.getPercentage(i));
        }
        assertEquals(100, sum);
    }

    @Test
    void chunkedFileSourceSeeksAndReadsToTheEnd(@TempDir Path dir) throws IOException {
        byte[] data = new byte[10_000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31);
        Path file = Files.write(dir.resolve("data.bin"), data);
        ChunkedFileSource source = new ChunkedFileSource(file);
        try {
            source.seek(4000);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            ByteBuffer chunk = ByteBuffer.allocate(1500);
            // Reads from offset 4000 in 1500-byte chunks: the remaining 6000 bytes take four full
            // reads, then a read that returns 0 ends the loop.
            while (source.read(chunk.clear()) > 0)
                read.write(chunk.array(), 0, chunk.position());
            assertArrayEquals(Arrays.copyOfRange(data, 4000, data.length), read.toByteArray());
            // Seeking one byte beyond the end of the file is refused.
            assertThrows(IOException.class, () -> source.seek(data.length + 1));
        } finally {
            // Closed in finally so the file handle is released even when an assertion fails.
            source.close();
        }
    }
}
