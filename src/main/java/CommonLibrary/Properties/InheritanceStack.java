package CommonLibrary.Properties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

/**
 * Tracks one chain of nested property loads so cycles and excess depth are rejected. It has no
 * locking, so each thread gets its own through InheritanceStackLocal.
 */
final class InheritanceStack {
    /** Active path from an outer property file to the file currently loading. */
    private final ArrayList<FileIdentity> entries = new ArrayList<>();
    /** Initial directory and resolved initial directory for sibling inheritance. */
    private Path baseDir;
    private Path baseRealDir;

    /**
     * Reports whether no file is currently loading.
     *
     * @return {@code true} when the stack has no active file.
     */
    final boolean isEmpty() { return entries.isEmpty(); }

    /**
     * Adds a property file to the active inheritance path.
     *
     * @param path file being loaded.
     */
    void pushFile(Path path) {
        // Normalizing first makes "a/../b.props" and "b.props" yield the same directory for
        // comparison.
        Path normalized = path.toAbsolutePath().normalize();
        Path dir = normalized.getParent();
        if (dir == null) throw new IllegalArgumentException("Property file has no containing directory: " + normalized);
        // The first file on an empty stack fixes the base directory; every later file must sit in
        // that same directory.
        if (baseDir == null) {
            baseDir = dir;
            baseRealDir = toRealPathOrNull(dir);
        } else if (!dir.equals(baseDir)) {
            throw new IllegalArgumentException("Inherited property file escapes its initial directory: " + normalized);
        }

        // Checked again after links are followed, so a sibling name that links into another
        // directory is refused. A missing file gives null and skips this check.
        Path realPath = toRealPathOrNull(normalized);
        if (realPath != null && baseRealDir != null && !realPath.getParent().equals(baseRealDir)) {
            throw new IllegalArgumentException("Inherited property file resolves outside its initial directory: " + normalized);
        }

        Object fileKey = null;
        if (realPath != null) {
            try {
                // The key may be null where the file system offers none; matching then relies on
                // the real path alone.
                fileKey = Files.readAttributes(realPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).fileKey();
            } catch (IOException exception) {
                throw new IllegalArgumentException("Unable to inspect inherited property file: " + normalized, exception);
            }
        }

        push(new FileIdentity(normalized.toString(), realPath, fileKey, null));
    }

    /**
     * Adds in-memory content to the active inheritance path.
     *
     * @param content raw property content being loaded.
     */
    void pushContent(String content) {
        // Content doubles as its display name, and identical text pushed twice in one chain counts
        // as a cycle.
        String name = content == null ? "<unnamed property content>" : content;
        push(new FileIdentity(name, null, null, content));
    }

    /**
     * Adds the next inheritance identity after cycle and depth validation.
     *
     * @param identity identity to append.
     */
    private void push(FileIdentity identity) {
        // Depth is checked before the cycle scan, so with 32 entries already active the next push
        // fails as too deep even if it would also close a cycle.
        if (entries.size() >= 32) {
            throw new IllegalArgumentException("Property inheritance exceeds 32 files: " + describeChain(identity.name));
        }
        for (FileIdentity existing : entries) if (existing.matches(identity)) {
            throw new IllegalArgumentException("Property inheritance cycle: " + describeChain(identity.name));
        }
        entries.add(identity);
    }

    /**
     * Formats the active inheritance path for diagnostics.
     *
     * @param name final requested file name.
     * @return display chain ending at the requested file name.
     */
    private String describeChain(String name) {
        StringBuilder chain = new StringBuilder();
        for (FileIdentity entry : entries) {
            // Example: entries "a" and "b" with name "c" give "a -> b -> c"; with no entries the
            // result is just "c".
            if (!chain.isEmpty()) chain.append(" -> ");
            chain.append(entry.name);
        }
        if (!chain.isEmpty()) chain.append(" -> ");
        chain.append(name);
        return chain.toString();
    }

    /**
     * Removes the most recent inheritance identity.
     */
    final void pop() {
        // Every pop must pair with a successful push; removeLast throws on an empty list.
        entries.removeLast();
        // Clearing the base once the outermost file finishes lets the next top-level load choose a
        // new directory.
        if (entries.isEmpty()) {
            baseDir = null;
            baseRealDir = null;
        }
    }

    /**
     * Missing or unreadable paths give null, which turns off the real-path and file-key checks for
     * that file.
     */
    private static Path toRealPathOrNull(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException exceptionIgnored) {
            return null;
        }
    }
}
