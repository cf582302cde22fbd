package CommonLibrary.concurrency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a finite number of chunks of an interval, one for each worker task
 */

public class IntRangePartition implements Iterable<IntRange> {

    /** contains the ranges */
    final List<IntRange> ranges;

    /**
     * @param start of the element of the interval that can be added for a task
     * @param end of the element of the interval that can be added for a task
     * @param maxRanges the most parts the interval is divided into; fewer come back when the
     *                  interval holds fewer values
     */

    public IntRangePartition(int start, int end, int maxRanges) {

        // Base chunk width. maxRanges must be positive, since zero throws ArithmeticException
        // here.
        int d = (end - start) / maxRanges;

        ranges = new ArrayList<>();

        // Each range runs from s to e, and the next one starts at e + 1. Example: start 0, end 10,
        // maxRanges 3 gives d 3 and ranges 0-3, 4-7, 8-10.
        int s = start;
        int e = start + d;

        // Stops early once a range reaches end, so no range runs past it.
        for (int i = 0; i < maxRanges - 1 && e < end; ++i) {
            ranges.add(new IntRange(i, s, e));

            s = e + 1; // ranges do not overlap
            e = s + d;
        }

        // The last range always ends at end, so it absorbs whatever the integer division left
        // over.
        ranges.add(new IntRange(ranges.size(), s, end));
    }

    /** getting the number of ranges in the collection */
    public int size() {
        return ranges.size();
    }

    @Override
    public Iterator<IntRange> iterator() {
        return ranges.iterator();
    }

    /** get the i-th element of the collection */

    public IntRange get(int i) {
        return ranges.get(i);
    }








}
