/*
 * Keeps a display name with three optional markers of a property source (a path, a file key and
 * content) and tests whether two such records stand for the same source.
 */
package CommonLibrary.Properties;

import java.nio.file.Path;

/** Identifies one loaded property source by real path, file key or content. */
final class FileIdentity {
    final String name;
    private final Path path;
    private final Object fileKey;
    private final String content;

    FileIdentity(String name, Path path, Object fileKey, String content) {
        this.name = name;
        this.path = path;
        this.fileKey = fileKey;
        this.content = content;
    }

    /**
     * Any one marker that is non-null on both sides and equal is enough; null markers never match.
     */
    final boolean matches(FileIdentity other) {
        if (path != null && other.path != null && path.equals(other.path)) return true;
        if (fileKey != null && other.fileKey != null && fileKey.equals(other.fileKey)) return true;
        return content != null && content.equals(other.content);
    }
}
