/*
 * Checks that restrictToOwner turns a file readable by group and others into one that isOwnerOnly
 * accepts, and that createOwnerOnlyDirectory with true fails with IOException for the temporary
 * directory, which already exists. It sets POSIX permissions, so it needs a file system that
 * supports them.
 */
package CommonLibrary.FileHandling;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

class FilePermissionsTest {

    @Test
    void restrictsToOwner(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("secret.txt"), "s");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        assertFalse(FilePermissions.isOwnerOnly(file));
        FilePermissions.restrictToOwner(file);
        assertTrue(FilePermissions.isOwnerOnly(file));

        assertThrows(IOException.class, () -> FilePermissions.createOwnerOnlyDirectory(dir, true));
    }
}
