/*
 * Hashes every file under a directory tree into a map keyed by path relative to the root, then
 * checks the filtered variant, a root given as a relative path, saving and reloading the map, and
 * refusal of a plain file as root.
 */
package CommonLibrary.FileHandling;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DirectoryHasherTest {

    @Test
    void hashesATree(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("Program");
        Files.createDirectories(root.resolve("sub"));
        Files.createDirectories(root.resolve("Content/x"));
        Files.writeString(root.resolve("a.txt"), "abc");
        Files.writeString(root.resolve("sub/b.txt"), "b");
        Files.writeString(root.resolve("Content/x/c.txt"), "c");
        DirectoryHasher hasher = new DirectoryHasher();

        Object2LongOpenHashMap<String> hashes = hasher.hashDirectory(root, null);
        assertEquals(3, hashes.size());
        // Fixed expected hash for the three bytes abc, so any change in how a file's content is
        // hashed shows up here.
        assertEquals(0x44BC2CF5AD770999L, hashes.getLong("a.txt"));
        // contentFilter leaves out everything under Content, and keys use the platform separator,
        // which is why the expected key is built with Path.of.
        assertEquals(Set.of("a.txt", Path.of("sub", "b.txt").toString()),
                hasher.hashDirectoryFiltered(root, null, DirectoryHasher.contentFilter).keySet());
        // A root given relative to the working directory must yield the same keys and hashes as
        // the absolute root.
        assertEquals(hashes, hasher.hashDirectory(Path.of("").toAbsolutePath().relativize(root), null));

        File saved = dir.resolve("program.hashes").toFile();
        hasher.saveHashes(saved, hashes);
        assertEquals(hashes, hasher.loadHashes(saved));
        // A regular file as root is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> hasher.hashDirectory(root.resolve("a.txt"), null));
    }
}
