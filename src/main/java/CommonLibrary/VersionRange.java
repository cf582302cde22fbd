/*
 * Holds two version bounds and whether the upper one is included. They are stored as given, with
 * no check that low lies below high.
 */
package CommonLibrary;

/**
 * The versions from low to high; inclusive tells whether high itself belongs to the range.
 */
public final class VersionRange {

    private final VersionInfo low;
    private final VersionInfo high;
    private final boolean inclusive;

    public VersionRange(VersionInfo low, VersionInfo high, boolean inclusive) {
        this.low = low;
        this.high = high;
        this.inclusive = inclusive;
    }

    public VersionInfo getLow() { return low; }

    public VersionInfo getHigh() { return high; }

    public boolean isInclusive() { return inclusive; }
}
