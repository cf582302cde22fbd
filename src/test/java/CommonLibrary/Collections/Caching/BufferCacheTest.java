package CommonLibrary.Collections.Caching;

import CommonLibrary.Collections.Caching.Readers.ByteReader;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class BufferCacheTest {

    static class ValueCache extends BufferCache<Void> {
        ValueCache() {
            super(new NoOpReclaimListener());
        }

        @Override
        public int load(long key, BufferSlot targetBuffer, Void loadCntxt) {
            byte[] value = ("v" + key).getBytes(StandardCharsets.US_ASCII);
            return targetBuffer.write(value, value.length);
        }
    }

    @Test
    void loadsReadsAndReclaimsPages() {
        ByteReader reader = (bytes, index, offset) -> bytes[offset + index];
        try (ValueCache cache = new ValueCache()) {
            cache.allocate(10_000, 1_000);
            assertEquals('7', cache.readByte(47, false, reader, 2, null));
            assertEquals(-1, cache.readByte(99, true, reader, 0, null));
            for (int key = 0; key < 20_000; key++) {
                byte[] expected = ("v" + key).getBytes(StandardCharsets.US_ASCII);
                byte[] value = new byte[expected.length];
                assertTrue(cache.readBytes(key, false, value, null));
                assertArrayEquals(expected, value);
            }
            assertTrue(cache.getReclaimCount() > 0);
        }
        assertThrows(IllegalArgumentException.class, () -> new ValueCache().allocate(10, 100));
    }

    @Test
    void lruMapDropsLeastRecentlyUsed() {
        LruMap<String, Integer> map = new LruMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.get("a");
        map.put("c", 3);
        assertEquals(java.util.Set.of("a", "c"), map.keySet());
    }
}
