/*
 * Writes a byte array with the Files.write defaults: the file is created if missing and truncated
 * if present, so old bytes past the new length are gone.
 */
package fileio;

import CommonLibrary.Exceptions.CommonException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes whole files.
 */
public final class FileSaver {

    private FileSaver() { throw new CommonException("shouldn't call this"); }

    /**
     * Replaces the file's content with data, creating the file if needed.
     */
    public static void write(Path file, byte[] data) throws IOException {
        Files.write(file, data);
    }
}
