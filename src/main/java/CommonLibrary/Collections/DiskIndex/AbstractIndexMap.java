package CommonLibrary.Collections.DiskIndex;

import CommonLibrary.Functions.NumberUtils;
import CommonLibrary.Serialization.ReadablePayload;
import CommonLibrary.progress.NullProgressListener;
import CommonLibrary.progress.ProgressListener;
import CommonLibrary.sorting.LongPairSort;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/// A bucketed lookup index from long keys to long values.
/// The entries of each bucket are sorted by key, so that lookups can use binary search.
public abstract class AbstractIndexMap implements ReadablePayload, AutoCloseable {

    /**
     * Both fields start at -1 in subclasses that read them later through readFrom.
     */
    protected int bucketCount;
    protected int keyCount;

    public AbstractIndexMap(int bucketCount, int keyCount) {
        this.bucketCount = bucketCount;
        this.keyCount = keyCount;
    }

    /**
     * A buckets array contains buckets with keys and values, created
     * from provided keys and values. Each bucket holds keys at even indices
     * and their values at the following odd indices.
     */
    protected void buildBuckets(int bucketCount, long[] keys, long[] values, long[][] buckets) {
        buildBuckets(bucketCount, keys, values, buckets, NullProgressListener.INSTANCE);
    }

    /**
     * A buckets array contains buckets with keys and values, created
     * from provided keys and values. Each bucket holds keys at even indices
     * and their values at the following odd indices.
     */
    protected void buildBuckets(int bucketCount, long[] keys, long[] values, long[][] buckets, ProgressListener progressListener) {
        // This runs only with assertions enabled. It fails on a keys/values length mismatch or a
        // duplicate key.
        assert checkUniqueKeys(keys, values);

        // Two passes: first count the entries per bucket so each array gets its exact size, then
        // fill the arrays.
        int[] bucketIndexes = new int[bucketCount];
        // Calculate sizes
        for (long key : keys) {
            bucketIndexes[bucketOf(key, bucketCount)]++;
        }

        // Create buckets: key + value, key + value, ...
        for (int i = 0; i < bucketCount; i++) {
            // Each entry takes two slots, so a bucket with 3 keys gets 6 longs.
            buckets[i] = new long[bucketIndexes[i] * 2];
        }
        // The counts are spent, so the same array now holds the next free slot of each bucket.
        Arrays.fill(bucketIndexes, 0); // Use for indexes now
        for (int i = 0; i < keys.length; i++) {
            long key = keys[i];
            long value = values[i];
            int bucketIndex = bucketOf(key, bucketCount);
            int index = bucketIndexes[bucketIndex];
            buckets[bucketIndex][index++] = key;
            buckets[bucketIndex][index++] = value;
            bucketIndexes[bucketIndex] = index;
        }

        progressListener.begin("Sorting entries", true);
        for (int i = 0; i < buckets.length; i++) {
            // Entries arrive in input order, and lookup's binary search needs them sorted by key.
            LongPairSort.mergeSort(buckets[i]);
            progressListener.updatePercent(NumberUtils.percent(i, buckets.length));
        }
        progressListener.updatePercent(100);
    }

    private boolean checkUniqueKeys(long[] keys, long[] values) {
        if (keys.length != values.length) return false;
        var boxedKeys = ArrayUtils.toObject(keys);
        try {
            // Set.of rejects duplicates with IllegalArgumentException. The slow pass below runs
            // only then, to report which key repeats.
            Set.of(boxedKeys);
        } catch (IllegalArgumentException e) {
            LongOpenHashSet set = new LongOpenHashSet();
            for (long key : keys) {
                if (set.contains(key)) {
                    throw new IllegalArgumentException("Duplicate key: " + key);
                }
                set.add(key);
            }

        }
        return true;
    }

    protected int bucketOf(long key, int buckets) {
        return bucketIndex(key, buckets);
    }

    /**
     * Index of the bucket for a key: the absolute value of key % buckets.
     */
    public static int bucketIndex(long key, int buckets) {
        // Java's % keeps the sign of the key, so -7 % 4 is -3. The sign flip maps it to bucket 3,
        // keeping the result in [0, buckets).
        int bucketIndex = (int) (key % buckets);
        if (bucketIndex < 0) // If key is negative number we always need to convert to positive number
            bucketIndex = -bucketIndex;
        return bucketIndex;
    }

    /**
     * Bucket entries must be sorted by key. A stored value of -1 cannot be told apart from a
     * missing key.
     */
    public long lookup(long key) {
        // Returns -1 if the key is not found.
        int bucketIndex = bucketOf(key, bucketCount);

        IndexBucket indexBucket = loadBucket(bucketIndex);
        long[] bucket = indexBucket.getEntries();
        int bucketSize = indexBucket.getSize();

        int low = 0;
        int high = bucketSize;

        while (low < high) {
            int mid = (low + high) / 2 - 1;
            // Always even index for key
            if (mid % 2 == 1) mid--;
            if (bucket[mid] < key) {
                low = mid + 2; // Next key is +2
            } else if (bucket[mid] > key) {
                high = mid - 2; // Previous key is -2
            } else return bucket[mid + 1];
        }
        if (low == high) {
            if (bucket[low] == key) return bucket[low + 1];
        }
        return -1;
    }

    public int getKeyCount() {
        return keyCount;
    }

    public int getBucketCount() {
        return bucketCount;
    }

    /**
     * Must return the bucket's entries with keys at even indices in ascending order.
     */
    public abstract IndexBucket loadBucket(int bucketIndex);

    public abstract int estimateSize();
}
