/*
 * Holds one bucket's number, its interleaved key/value array and the index of its last key. The
 * array is stored by reference and returned as is by getEntries, so changes made through it affect
 * the bucket.
 */
package CommonLibrary.Collections.DiskIndex;

/**
 * One bucket of an index map: keys at even and values at odd indices, keys ascending. size is the
 * index of the last key.
 */
public class IndexBucket {
    private final int bucketIndex;
    private final long[] entries;
    /**
     * With three pairs, the last key sits at index 4, so size is 4.
     */
    private final int size;

    public IndexBucket(int bucketIndex, long[] entries, int size) {
        this.bucketIndex = bucketIndex;
        this.entries = entries;
        this.size = size;
    }

    public long[] getEntries() {
        return entries;
    }

    public int getSize() {
        return size;
    }
}
