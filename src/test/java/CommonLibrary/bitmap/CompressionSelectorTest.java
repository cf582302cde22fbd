/*
 * Runs every compression algorithm id and margin through compress, decompress and in-place
 * decompressInto, and checks each way gives back the original bytes for both a 5000-byte page and
 * an empty one. An id outside the supported range must raise a CompressionException.
 */
package CommonLibrary.bitmap;

import CommonLibrary.Exceptions.CompressionException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CompressionSelectorTest {

    @Test
    void everyAlgorithmRoundTripsWithEachMargin() {
        byte[] page = new byte[5000];
        for (int i = 0; i < page.length; i++)
            page[i] = (byte) (i % 97 + i / 1000);
        try (CompressionSelector selector = new CompressionSelector()) {
            // An empty page has a CRC32 of zero.
            for (byte[] data : new byte[][]{page, new byte[0]}) {
                // Algorithm ids 0 to 3 and margins 0 to 2; decompression must use the same id,
                // flag and margin as compression.
                for (int algo = 0; algo < 4; algo++) {
                    for (int margin = 0; margin <= 2; margin++) {
                        byte[] packed = selector.compress(data, algo, true, margin);
                        String what = "algo " + algo + " margin " + margin + " length " + data.length;
                        assertArrayEquals(data, selector.decompress(packed, algo, true, margin), what);
                        // Wraps the packed bytes so decompressInto can replace them in place;
                        // copyActive then returns only the bytes now in use.
                        PageBuffer pb = PageBuffer.fromBytes(packed, packed.length);
                        selector.decompressInto(pb, algo, true, margin);
                        assertArrayEquals(data, pb.copyActive(), "into: " + what);
                    }
                }
            }
            assertThrows(CompressionException.class, () -> selector.compress(page, 7, true, 0));
        }
    }
}
