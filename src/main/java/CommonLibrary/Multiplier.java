/*
 * Four decimal size units as ByteEnum constants, each pairing its byte code with a factor, a
 * display symbol and a full name. The code doubles as the position in VALUES, which next relies
 * on.
 */
package CommonLibrary;

public final class Multiplier extends ByteEnum<Multiplier> {

    public static final Multiplier BYTES = new Multiplier(0, 1, "B", "BYTES");

    public static final Multiplier KILO = new Multiplier(1, 1000, "KB", "KILO");

    public static final Multiplier MEGA = new Multiplier(2, 1000 * 1000, "MB", "MEGA");

    public static final Multiplier GIGA = new Multiplier(3, 1000 * 1000 * 1000, "GB", "GIGA");

    /**
     * The order must match the codes 0 to 3 passed to the constructors; declared after the
     * constants, so the entries are already non-null.
     */
    private static final Multiplier[] VALUES = new Multiplier[]{
            BYTES, KILO, MEGA, GIGA
    };

    private final int factor;
    private final String symbol;
    private final String fullName;

    private Multiplier(int index, int factor, String symbol, String fullName) {
        super(index);

        this.factor = factor;
        this.symbol = symbol;
        this.fullName = fullName;
    }

    // Next larger multiplier, wrapping around to BYTES after GIGA
    public Multiplier next() {
        // MEGA (code 2) gives index 3, which is GIGA; GIGA gives (3+1) % 4 = 0, which is BYTES.
        return VALUES[(getUnsignedCode() + 1) % VALUES.length];
    }

    public int getFactor() {
        return factor;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getFullName() {
        return fullName;
    }

    public int getIndex() {
        return getUnsignedCode();
    }

    /**
     * A clone, so callers cannot reorder the shared array that next depends on.
     */
    public static Multiplier[] values() {
        return VALUES.clone();
    }

    /**
     * Matches the full name exactly and case-sensitively: "KILO" works, but "KB" or "kilo" throws.
     */
    public static Multiplier fromName(String name) {
        for (Multiplier m : VALUES) {
            if (m.fullName.equals(name)) return m;
        }
        throw new IllegalArgumentException("Unknown multiplier: " + name);
    }

    /**
     * Replaces ByteEnum's reflective form, giving "MEGA" rather than "Multiplier.MEGA".
     */
    @Override
    public String toString() {
        return fullName;
    }
}
