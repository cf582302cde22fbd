/*
 * Stateless filename filter with one shared instance that accepts every entry, so filtered walks
 * include everything.
 */
package CommonLibrary.FileHandling;

import java.io.File;
import java.io.FilenameFilter;

final class AcceptAllFilter implements FilenameFilter {

    static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    private AcceptAllFilter()
    {
    }

    @Override
    public boolean accept(File dir, String name)
    {
        return true;
    }
}
