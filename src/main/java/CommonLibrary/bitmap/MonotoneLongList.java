/*
 * Elias-Fano encoded list of nondecreasing longs from the sux4j library, extended with getters
 * that expose its internal fields. The five-argument constructor takes exactly what the getters
 * return, so a list can be rebuilt from stored parts.
 */
package CommonLibrary.bitmap;

import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.sux4j.bits.SimpleSelect;
import it.unimi.dsi.sux4j.util.EliasFanoMonotoneLongBigList;

public class MonotoneLongList extends EliasFanoMonotoneLongBigList {
  private static final long VERSION_ID = 1L;

  public MonotoneLongList(LongIterable longIterable) {
    super(longIterable);
  }

  public MonotoneLongList(IntIterable intIterable) {
    super(intIterable);
  }

  public MonotoneLongList(long length, int lowerBitCount, long[] upperBits, long[] lowerBits,
      SimpleSelect selectUpper) {
    super(length, lowerBitCount, upperBits, lowerBits, selectUpper);
  }

  public long[] getLowerBits() {
    // Returns the live array, not a copy; changing it changes the list.
    return this.lowerBits;
  }

  public long[] getUpperBits() {
    return this.upperBits;
  }

  public long getLength() {
    return this.length;
  }

  public int getLowerBitCount() {
    return this.l;
  }

  public SimpleSelect getSelectUpper() {
    return this.selectUpper;
  }
}
