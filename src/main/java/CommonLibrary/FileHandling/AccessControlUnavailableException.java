package CommonLibrary.FileHandling;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Thrown when a file cannot be restricted to its owner because its volume keeps
 * no access-control lists (FAT32, exFAT …). Carries the drive and file-system type
 * so callers can surface a specific message instead of a generic IOException.
 */
public final class AccessControlUnavailableException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String driveName;
    private final String fileSystem;

    /**
     * Package-private: only this package creates it. The message names the target, the drive and
     * its file system, and the getters return the latter two for callers that build their own
     * text.
     */
    AccessControlUnavailableException(Path target, String driveName, String fileSystem) {
        super(target + " cannot be restricted to its owner: drive " + driveName + " ("
                + fileSystem + ") keeps no access-control lists; use a folder on an NTFS drive");
        this.driveName = driveName;
        this.fileSystem = fileSystem;
    }

    /** The drive (root) the path lies on, e.g. {@code "E:\"}. */
    public String getDriveName() {
        return driveName;
    }

    /** The drive's file-system type, e.g. {@code "FAT32"} or {@code "exFAT"}. */
    public String getFileSystem() {
        return fileSystem;
    }
}
