/*
 * Accepts a file name when the text after its last dot exactly matches, case included, one of the
 * configured extensions; the directory argument is ignored.
 */
package CommonLibrary.FileHandling.filters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class ExtensionFilter implements FilenameFilter {

    private final String[] extensions;

    public ExtensionFilter(String extension) {
        this(new String[]{extension});
    }


    public ExtensionFilter(String[] extensions) {
        // Copies the array so later changes to the caller's array leave the filter unchanged.
        this.extensions = Arrays.copyOf(extensions, extensions.length);
    }

    public boolean accept(File dir, String name) {
        if (name == null) return false;
        // Keeps the last dot-separated token: archive.tar.gz yields gz, a name without dots yields
        // the whole name, and a name of only dots yields none and is rejected.
        StringTokenizer tokens = new StringTokenizer(name, ".");
        String last = null;
        while (tokens.hasMoreTokens()) {
            last = tokens.nextToken();
        }
        if (last == null) return false;
        for (String s : extensions)
            if (s.equals(last))
                return true;
        return false;
    }
}
