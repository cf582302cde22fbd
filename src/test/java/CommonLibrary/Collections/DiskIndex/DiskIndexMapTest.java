/*
 * Checks DiskIndexMap, which maps long keys to long values through a file, built three ways: from
 * parallel key and value arrays, reopened from its file plus a header written to a ByteBuf, and
 * from a file of sorted key and value pairs. assertLookups holds the answers all three must give,
 * including -1 for key 7, which is never stored.
 */
package CommonLibrary.Collections.DiskIndex;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.progress.NullProgressListener;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DiskIndexMapTest {

    private static void assertLookups(DiskIndexMap map) {
        assertEquals(50, map.lookup(5));
        assertEquals(-30, map.lookup(-3));
        assertEquals(10, map.lookup(1));
        assertEquals(-1, map.lookup(7));
    }

    /**
     * Writes every long as 8 big-endian bytes, so the file holds key, value, key, value in the
     * order given.
     */
    private static Path pairs(Path file, long... keysAndValues) throws Exception {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            for (long l : keysAndValues) out.writeLong(l);
        }
        return file;
    }

    @Test
    void buildLookUpIterateAndReopen(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("a.idx");
        ByteBuf header = Unpooled.buffer();
        // Keys are passed unsorted with each value at the same index as its key; forEach must
        // still visit them in ascending order, -3 first.
        try (DiskIndexMap map = new DiskIndexMap(2, new long[]{1, 5, 9, -3}, new long[]{10, 50, 90, -30}, file)) {
            assertLookups(map);
            List<Long> keys = new ArrayList<>();
            map.forEach(keys::add);
            assertEquals(List.of(-3L, 1L, 5L, 9L), keys);
            map.writeTo(header);
        }
        // The path constructor opens only the file; the header from writeTo must be read back with
        // readFrom before the reopened map can answer lookups.
        try (DiskIndexMap reopened = new DiskIndexMap(file)) {
            reopened.readFrom(header);
            assertLookups(reopened);
        }

        Path sorted = pairs(dir.resolve("sorted.bin"), -3, -30, 1, 10, 5, 50, 9, 90);
        try (DiskIndexMap built = DiskIndexMap.build(2, 4, sorted, dir.resolve("b.idx"), NullProgressListener.INSTANCE)) {
            assertLookups(built);
        }
        Path unordered = pairs(dir.resolve("unordered.bin"), 5, 50, 1, 10);
        // Pairs out of key order, 5 before 1, must make build fail with CommonException.
        assertThrows(CommonException.class, () -> DiskIndexMap.build(2, 2, unordered, dir.resolve("c.idx"), NullProgressListener.INSTANCE));
    }
}
