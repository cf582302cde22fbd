/*
 * Reads a 300-byte file through MappedFile, one byte by index and a range copied to an offset in a
 * destination array, then reads the whole file through MappedFileInputStream.
 */
package CommonLibrary.FileHandling;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class MappedFileTest {

    @Test
    void readsTheFileBytes(@TempDir Path dir) throws Exception {
        byte[] bytes = new byte[300];
        // i * 7 cast to byte wraps around, giving a varied pattern in which a read at the wrong
        // offset would most likely give different bytes.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Path file = Files.write(dir.resolve("data.bin"), bytes);

        MappedFile mapped = new MappedFile(file);
        assertEquals(bytes[255], mapped.getByte(255));
        byte[] range = new byte[12];
        // Copies the ten bytes at file offsets 100 to 109 into range[2] to range[11]; the check
        // compares only those ten positions.
        mapped.readBytes(100, range, 2, 10);
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 100, 110), java.util.Arrays.copyOfRange(range, 2, 12));
        assertDoesNotThrow(mapped::close);

        try (MappedFileInputStream in = new MappedFileInputStream(file)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
