/*
 * Reads typed numbers at byte offsets through a FileHandle taken from ChannelCache, then checks
 * the failures: a read past the end of the file, a read after the handle is closed, and a cache
 * size that is too small.
 */
package CommonLibrary.FileHandling;

import CommonLibrary.Exceptions.CommonException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ChannelCacheTest {

    @Test
    void readsNumbersAtOffsets(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("numbers.bin");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            // Layout: a long at offset 0, an int at 8 and a short at 12, 14 bytes in all.
            out.writeLong(-123456789012345L);
            out.writeInt(0xCAFEBABE);
            out.writeShort(-2);
        }
        try (ChannelCache cache = new ChannelCache(10)) {
            FileHandle handle = cache.acquire(file);
            assertEquals(-123456789012345L, handle.readLong(0));
            assertEquals(0xCAFEBABE, handle.readInt(8));
            assertEquals((short) -2, handle.readShort(12));
            // A long at offset 10 would need bytes 10 to 17 of a 14-byte file, so the read must
            // fail.
            assertThrows(CommonException.class, () -> handle.readLong(10));
            handle.close();
            assertThrows(CommonException.class, () -> handle.readInt(0));
        }
        // A size of 10 is accepted above but 5 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ChannelCache(5));
    }
}
