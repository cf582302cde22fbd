package CommonLibrary.Properties.settings;

import CommonLibrary.Properties.PropertyStore;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * String property that holds a filesystem directory path. The value is kept
 * as text; the static helpers apply the same checks to any string.
 */
public class PathProperty extends StringProperty {

    public PathProperty(PropertyStore store, String name, String value) {
        super(store, name, value);
    }

    /** Whether the value names a path at all; see {@link #isMeaningful(String)}. */
    public boolean hasPath() {
        return isMeaningful(getValue());
    }

    /**
     * The value as a filesystem path, or {@code null} if {@link #hasPath()} is
     * false or the value cannot be parsed.
     */
    public Path getPath() {
        return toPath(getValue());
    }

    /**
     * The value as an absolute filesystem path, or {@code fallback} if it is
     * not one.
     */
    public Path resolve(Path fallback) {
        return resolveAgainst(getValue(), fallback);
    }

    /** @see #checkStatus(String) */
    public DirectoryStatus getStatus() {
        return checkStatus(getValue());
    }

    /**
     * Whether {@code value} carries a path at all: null, blank and
     * {@code "."} do not.
     */
    public static boolean isMeaningful(String value) {
        if (value == null) {
            return false;
        }
        // Surrounding whitespace is ignored, so " . " is unset too. "./" and ".." still count as
        // paths.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        if (trimmed.equals(".")) {
            return false;
        }
        return true;
    }

    /** Parse {@code value} into a filesystem path, or {@code null} if unusable. No filesystem access. */
    public static Path toPath(String value) {
        if (!isMeaningful(value)) {
            return null;
        }
        // The path is built from the trimmed text, so " /data " becomes "/data".
        String trimmed = value.trim();
        try {
            return Path.of(trimmed);
        } catch (InvalidPathException ipe) {
            return null;
        }
    }

    /**
     * Resolve {@code value} as an absolute filesystem path, or
     * {@code fallback} if it names nothing, is not parseable, or is relative.
     */
    public static Path resolveAgainst(String value, Path fallback) {
        Path path = toPath(value);
        if (path == null) {
            return fallback;
        }
        // A relative value is not resolved against fallback: "data" returns fallback itself.
        if (!path.isAbsolute()) {
            return fallback;
        }
        return path;
    }

    /** Check {@code value} against the filesystem. See {@link DirectoryStatus}. */
    public static DirectoryStatus checkStatus(String value) {
        // Checks run in this order and the first failure decides. A relative path to a nonexistent
        // directory reports NOT_ABSOLUTE, not MISSING.
        if (!isMeaningful(value)) {
            return DirectoryStatus.UNSET;
        }
        Path path = toPath(value);
        if (path == null) {
            return DirectoryStatus.NOT_A_PATH;
        }
        if (!path.isAbsolute()) {
            return DirectoryStatus.NOT_ABSOLUTE;
        }
        // Files.exists and Files.isDirectory follow symbolic links, so a dangling link reports
        // MISSING. The result can go stale as soon as it is returned.
        if (!Files.exists(path)) {
            return DirectoryStatus.MISSING;
        }
        if (!Files.isDirectory(path)) {
            return DirectoryStatus.NOT_A_DIRECTORY;
        }
        return DirectoryStatus.USABLE;
    }
}
