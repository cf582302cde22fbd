/*
 * Splits an inclusive long interval into at most maxRanges consecutive, non-overlapping LongRange
 * pieces numbered from 0, or wraps a given list, and exposes them by index and iteration.
 */
package CommonLibrary.concurrency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LongRangePartition implements Iterable<LongRange> {
    final List<LongRange> ranges;
    public LongRangePartition(List<LongRange> longRanges) {
        ranges = longRanges;
    }

    public LongRangePartition(long startIndex, long endIndex, int maxRanges) {

        // maxRanges must be positive; each range spans d+1 values and the last one takes the
        // remainder, so 0..10 with 3 ranges gives d 3 and the ranges 0-3, 4-7 and 8-10.
        long d = (endIndex - startIndex) / maxRanges;

        ranges = new ArrayList<>();

        long s = startIndex;
        long e = startIndex + d;

        for (int i = 0; i < maxRanges - 1 && e < endIndex; ++i) {
            ranges.add(new LongRange(i, s, e));

            s = e + 1; // ranges do not overlap
            e = s + d;
        }

        ranges.add(new LongRange(ranges.size(), s, endIndex));
    }

    public int size() {
        return ranges.size();
    }

    public LongRange get(int i) {
        return ranges.get(i);
    }

    @Override
    public Iterator<LongRange> iterator() {
        return ranges.iterator();
    }
}
