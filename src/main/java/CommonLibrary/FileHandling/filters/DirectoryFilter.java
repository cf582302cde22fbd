/*
 * A file filter that keeps directories and drops every other entry, for calls such as listFiles.
 */
package CommonLibrary.FileHandling.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only.
 */
public final class DirectoryFilter implements FileFilter {

    public boolean accept(File file) {
        return file.isDirectory();
    }
}
