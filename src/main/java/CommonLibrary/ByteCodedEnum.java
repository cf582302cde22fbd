/*
 * Keeps a 256-slot table indexed by the unsigned code, into which every instance enters itself
 * during construction, so fromCode can turn a byte read back into its instance.
 */
package CommonLibrary;

/**
 * A kind identified by a one-byte code. The program that uses the library declares the constants;
 * each instance is recorded by its code when made, so fromCode finds it.
 */
public class ByteCodedEnum extends ByteEnum<ByteCodedEnum> {

    /**
     * A later instance with the same code replaces the earlier one in that slot; every access
     * locks on this array.
     */
    private static final ByteCodedEnum[] byCode = new ByteCodedEnum[256];

    public ByteCodedEnum(int code) {
        super(code);
        synchronized (byCode) {
            byCode[getUnsignedCode()] = this;
        }
    }

    public byte getCode() {
        return code;
    }

    /** The instance made with that code, or null when there is none. */
    public static ByteCodedEnum fromCode(byte code) {
        synchronized (byCode) {
            // Byte.toUnsignedInt maps negative codes to slots 128 to 255, for example (byte) -1 to
            // slot 255.
            return byCode[Byte.toUnsignedInt(code)];
        }
    }
}
