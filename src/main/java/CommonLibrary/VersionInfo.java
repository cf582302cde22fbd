/*
 * An immutable version triple whose field types bound the values: major and minor lie in -128..127
 * and patch in -32768..32767.
 */
package CommonLibrary;

/**
 * A version number major.minor.patch, written as byte, byte, short.
 */
public final class VersionInfo {

    private final byte major;
    private final byte minor;
    private final short patch;

    public VersionInfo(byte major, byte minor, short patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public byte getMajor() { return major; }

    public byte getMinor() { return minor; }

    public short getPatch() { return patch; }
}
