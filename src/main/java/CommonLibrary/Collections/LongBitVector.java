/*
 * Wraps a given long array as bit storage of bitCount bits.
 */
package CommonLibrary.Collections;

import it.unimi.dsi.bits.LongArrayBitVector;

public class LongBitVector extends LongArrayBitVector {
    public LongBitVector(long[] array, long bitCount) {
        super(0L);
        this.bits = array;
        length(bitCount);
    }

}
