/*
 * Holds a size as a whole count of a decimal unit and converts back to bytes by multiplying the
 * count by the unit's factor.
 */
package CommonLibrary;

public class DataSize {

    private long value;
    private Multiplier unit;

    public DataSize(long byteSize) {
        value = byteSize;
        unit = Multiplier.BYTES;

        // Division truncates: 1,500,000 bytes becomes 1500 KB, then 1 MB, so toBytes gives
        // 1,000,000; exactly 1000 stays 1000 B because the test is strictly greater.
        while (value > 1000 && unit != Multiplier.GIGA) {
            unit = unit.next();
            value /= 1000;
        }
    }

    public DataSize(int value, Multiplier unit) {
        this.value = value;
        this.unit = unit;
    }

    public long toBytes() {
        return value * unit.getFactor();
    }

    @Override
    public String toString() {
        return value + " " + unit.getSymbol();
    }

}
