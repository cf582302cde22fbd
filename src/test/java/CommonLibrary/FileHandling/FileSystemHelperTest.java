/*
 * Drives FileSystemHelper through copying a nested tree, listing files recursively and directories
 * one level deep, clearing a folder while keeping it, computing a relative path and replacing an
 * extension.
 */
package CommonLibrary.FileHandling;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileSystemHelperTest {

    @Test
    void copyListAndClearATree(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("src");
        Files.createDirectories(source.resolve("sub/deeper"));
        Files.writeString(source.resolve("a.txt"), "a");
        Files.writeString(source.resolve("sub/deeper/b.txt"), "b");
        Path copy = dir.resolve("copy");

        FileSystemHelper.copyDirectory(source, copy);

        // listFilesRecursive counts files only, so the two text files give 2 although the copy
        // also holds the directories sub and deeper.
        List<File> files = FileSystemHelper.listFilesRecursive(copy);
        assertEquals(2, files.size());
        assertEquals("b", Files.readString(copy.resolve("sub/deeper/b.txt")));
        // listDirectories looks one level down: sub is listed, sub/deeper is not.
        assertArrayEquals(new File[]{copy.resolve("sub").toFile()}, FileSystemHelper.listDirectories(copy));

        // clearFolder removes everything inside copy but leaves copy itself in place.
        FileSystemHelper.clearFolder(copy);
        assertTrue(Files.isDirectory(copy));
        assertEquals(0, copy.toFile().list().length);

        assertEquals(Path.of("sub", "b.txt"), FileSystemHelper.relativePath(Path.of("x"), Path.of("x", "sub", "b.txt")));
        // copy does not lie inside source, so there is no relative path and
        // IllegalArgumentException is expected.
        assertThrows(IllegalArgumentException.class, () -> FileSystemHelper.relativePath(source, copy));
    }

    @Test
    void replaceExtensionKeepsANameThatHasNone() {
        // A name with no dot gets the extension appended: README becomes README.txt in the same
        // directory.
        assertEquals(Path.of("dir", "README.txt"), FileSystemHelper.replaceExtension(Path.of("dir", "README"), "txt"));
    }
}
