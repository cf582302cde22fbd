/*
 * Holds a page in four byte arrays plus size, capacity and pendingSize counters that the codecs
 * and callers read and write directly. Codecs read stored bytes from primary, using capacity as
 * their length, and write the decoded page into active, setting size; swap exchanges those two
 * roles. shrink saves a smaller active into spare so rollback can restore it. reset puts the
 * original array references back after swaps.
 */
package CommonLibrary.bitmap;

import static java.lang.System.arraycopy;

import CommonLibrary.Functions.MemoryEstimator;

public class PageBuffer {

  public byte[] primary;
  public byte[] alternate;
  public byte[] active;
  public byte[] spare;
  public int size;
  public int capacity;
  public int pendingSize;
  private final byte[] initialPrimary;
  private final byte[] initialAlternate;
  private final byte[] initialActive;
  private final byte[] initialSpare;
  private static final int DEFAULT_CAPACITY = 500000;
  /**
   * Starts true; within this class only shrink clears it, which switches rollback from swapping
   * back to copying from spare.
   */
  public boolean committed = true;

  public PageBuffer(byte[] primary, byte[] alternate, byte[] active, byte[] spare, int capacity, int size) {
    this.primary = primary;
    this.alternate = alternate;
    this.spare = spare;
    this.active = active;
    this.capacity = capacity;
    this.size = size;
    this.pendingSize = capacity;
    initialPrimary = primary;
    initialAlternate = alternate;
    initialActive = active;
    initialSpare = spare;
  }

  /**
   * Only the array references are restored; size, capacity, pendingSize and committed keep their
   * current values.
   */
  public void reset() {
    primary = initialPrimary;
    alternate = initialAlternate;
    active = initialActive;
    spare = initialSpare;
  }

  public void swap() {
    byte[] t = active;
    active = primary;
    primary = t;
    var s = size;
    // The counts travel with their arrays, so after swapping, size is the length of what is now
    // active. For example, capacity 100 and size 80 become size 100 and capacity 80, and
    // pendingSize follows the new capacity.
    size = capacity;
    capacity = s;
    pendingSize = capacity;
  }

  public void shrink() {
    // For example, size 300 with pendingSize and capacity 500 copies 300 bytes of active into
    // spare and sets pendingSize to 300; a later call with size 300 or more does nothing.
    if (size < pendingSize && size < capacity) {
      committed = false;
      arraycopy(active, 0, spare, 0, size);
      pendingSize = size;
    }
  }

  public void rollback() {
    if (committed) {
      swap();
    } else {
      arraycopy(spare, 0, active, 0, pendingSize);
      size = pendingSize;
    }
  }

  public byte[] copyActive() {
    byte[] copy = new byte[size];
    arraycopy(active, 0, copy, 0, size);
    return copy;
  }

  public byte[] getActive() {
    return active;
  }

  public int getSize() {
    return size;
  }

  public long encodedSize() {
    // A fixed 20 plus the estimator's figure for each of the four arrays, sized by array length
    // rather than by size.
    return 5 * 4 + MemoryEstimator.estimateByteArrayBytes(primary.length)
        + MemoryEstimator.estimateByteArrayBytes(alternate.length) + MemoryEstimator.estimateByteArrayBytes(spare.length)
        + MemoryEstimator.estimateByteArrayBytes(active.length);
  }

  public static <T extends PageBuffer> long sumEncodedSize(T[] pageBuffers) {
    long encodedSize = 0;
    for (PageBuffer buffer : pageBuffers) {
      encodedSize += buffer.encodedSize();
    }
    return encodedSize;
  }

  public static PageBuffer allocateDefault() {
    return allocate(DEFAULT_CAPACITY);
  }

  public static PageBuffer allocate(int cap) {
    var primary = new byte[cap];
    var alternate = new byte[cap];
    var active = new byte[cap];
    var spare = new byte[cap];
    // size starts at -1, while capacity is the full array length.
    return new PageBuffer(primary, alternate, active, spare, primary.length, -1);
  }

  public static PageBuffer[] allocateDefaultArray(int count) {
    return allocateArray(DEFAULT_CAPACITY, count);
  }

  public static PageBuffer[] allocateArray(int cap, int count) {
    PageBuffer[] pbs = new PageBuffer[count];
    for (int i = 0; i < count; i++) {
      pbs[i] = allocate(cap);
    }
    return pbs;
  }

  public static PageBuffer fromBytes(byte[] bytes, int size) {
    var primary = new byte[DEFAULT_CAPACITY];
    var alternate = new byte[DEFAULT_CAPACITY];
    var active = new byte[DEFAULT_CAPACITY];
    var spare = new byte[DEFAULT_CAPACITY];
    PageBuffer buffer = new PageBuffer(primary, alternate, active, spare, primary.length, active.length);

    // capacity now records how many stored bytes primary holds, which the codecs read as the input
    // length. size must not exceed bytes.length or DEFAULT_CAPACITY, or arraycopy throws.
    buffer.capacity = size;
    buffer.pendingSize = size;

    arraycopy(bytes, 0, buffer.primary, 0, size);
    return buffer;
  }

  public static PageBuffer createEmpty() {
    var primary = new byte[DEFAULT_CAPACITY];
    var alternate = new byte[DEFAULT_CAPACITY];
    var active = new byte[DEFAULT_CAPACITY];
    var spare = new byte[DEFAULT_CAPACITY];
    PageBuffer buffer = new PageBuffer(primary, alternate, active, spare, primary.length, active.length);
    buffer.pendingSize = buffer.capacity;
    return buffer;
  }
}
