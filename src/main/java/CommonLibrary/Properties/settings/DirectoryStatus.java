/*
 * Lists the outcomes of checking a directory setting, which PathProperty.checkStatus returns in
 * the order it tests them, from UNSET through USABLE; isProblem separates the outcomes worth
 * reporting from the rest.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.ByteEnum;

public final class DirectoryStatus extends ByteEnum<DirectoryStatus> {
    public static final DirectoryStatus UNSET = new DirectoryStatus(0);
    public static final DirectoryStatus NOT_A_PATH = new DirectoryStatus(1);
    public static final DirectoryStatus NOT_ABSOLUTE = new DirectoryStatus(2);
    public static final DirectoryStatus MISSING = new DirectoryStatus(3);
    public static final DirectoryStatus NOT_A_DIRECTORY = new DirectoryStatus(4);
    public static final DirectoryStatus USABLE = new DirectoryStatus(5);

    private DirectoryStatus(int value) {
        super(value);
    }

    /** True when a value is set but not usable. */
    public boolean isProblem(){
        // UNSET means no path was given, which is not an error; NOT_A_PATH, NOT_ABSOLUTE, MISSING
        // and NOT_A_DIRECTORY all return true.
        if (this.equals(UNSET)) return false;
        return !this.equals(USABLE);
    }
}
