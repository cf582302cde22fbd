/*
 * Tests a page-based byte cache through two subclasses whose load writes a value derived from the
 * key: the ASCII text "v" plus the key, or a 600,000-byte block filled with the key's low byte.
 * The tests fill pages, shrink or overflow the cache, and check which keys can still be read
 * without loading. A least-recently-used map is tested at the end.
 */
package CommonLibrary.Collections.Caching;

import CommonLibrary.Collections.Caching.Readers.ByteReader;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class BufferCacheTest {

    static class ValueCache extends BufferCache<Void> {
        ValueCache() {
            super(new NoOpReclaimListener());
        }

        @Override
        public int load(long key, BufferSlot targetBuffer, Void loadContext) {
            // Key 47 loads the three bytes "v47", and load returns whatever targetBuffer.write
            // returns.
            byte[] value = ("v" + key).getBytes(StandardCharsets.US_ASCII);
            return targetBuffer.write(value, value.length);
        }
    }

    // A value fills 600,000 bytes, so each page of 1,000,000 holds one
    static class BlockCache extends BufferCache<Void> {
        BlockCache() {
            super(new NoOpReclaimListener());
        }

        @Override
        public int load(long key, BufferSlot targetBuffer, Void loadContext) {
            byte[] value = new byte[600_000];
            // The key is cast to a byte, so keys 1 to 6 fill their blocks with the bytes 1 to 6.
            Arrays.fill(value, (byte) key);
            return targetBuffer.write(value, value.length);
        }
    }

    @Test
    void shrinkingKeepsLoadedPagesAndDropsTheRest() {
        byte[] value = new byte[600_000];
        // The preemptive timeout fails the test instead of hanging if a resize or a load never
        // returns.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            try (BlockCache cache = new BlockCache()) {
                // According to the comment on BlockCache, this gives twelve pages of 1,000,000
                // bytes, each holding one block.
                cache.allocate(12_000_000, 1_000_000);
                cache.readBytes(1, false, value, null);
                cache.readBytes(2, false, value, null);
                // Page 0 holds key 1, page 1 is current: loading key 3 must reclaim page 0 first
                cache.resize(2_000_000);
                cache.readBytes(3, false, value, null);
                // The buffer last held key 3's bytes, so value[0] == 1 shows that key 1's own
                // bytes were read after the shrink.
                cache.readBytes(1, false, value, null);
                assertEquals(1, value[0]);
            }
            try (BlockCache cache = new BlockCache()) {
                cache.allocate(12_000_000, 1_000_000);
                for (int key = 1; key <= 6; key++)
                    cache.readBytes(key, false, value, null);
                // The current page 5 is dropped while pages 0 and 1 hold content
                cache.resize(2_000_000);
                for (int key = 3; key <= 6; key++)
                    assertFalse(cache.readBytes(key, true, value, null));
            }
        });
    }

    @Test
    void loadsReadsAndReclaimsPages() {
        // The reader picks the byte at offset + index, so key 47 with index 2 reads '7' from
        // "v47".
        ByteReader reader = (bytes, index, offset) -> bytes[offset + index];
        try (ValueCache cache = new ValueCache()) {
            cache.allocate(10_000, 1_000);
            assertEquals('7', cache.readByte(47, false, reader, 2, null));
            // Key 99 was never loaded and the flag forbids loading, so the result is -1.
            assertEquals(-1, cache.readByte(99, true, reader, 0, null));
            // Values of 2 to 6 bytes for 20,000 keys exceed the 10,000 bytes allocated, so pages
            // must be reclaimed, which getReclaimCount confirms.
            for (int key = 0; key < 20_000; key++) {
                byte[] expected = ("v" + key).getBytes(StandardCharsets.US_ASCII);
                byte[] value = new byte[expected.length];
                assertTrue(cache.readBytes(key, false, value, null));
                assertArrayEquals(expected, value);
            }
            assertTrue(cache.getReclaimCount() > 0);
        }
        // A total of 10 bytes, smaller than the page size of 100, is refused.
        assertThrows(IllegalArgumentException.class, () -> new ValueCache().allocate(10, 100));
    }

    @Test
    void lruMapDropsLeastRecentlyUsed() {
        LruMap<String, Integer> map = new LruMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        // Reading "a" makes it the most recently used, so adding "c" evicts "b".
        map.get("a");
        map.put("c", 3);
        assertEquals(java.util.Set.of("a", "c"), map.keySet());
    }
}
