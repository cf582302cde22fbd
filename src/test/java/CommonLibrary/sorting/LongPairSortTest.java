/*
 * Checks that sort and mergeSort order a long array as (key, value) pairs by key, with each value
 * moving alongside its key. Every value is 3k+1 of its key, so a pair split apart by the sort
 * breaks the equality check.
 */
package CommonLibrary.sorting;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class LongPairSortTest {

    @Test
    void sortAndMergeSortKeepPairsTogether() {
        for (Consumer<long[]> sorter : List.<Consumer<long[]>>of(LongPairSort::sort, LongPairSort::mergeSort)) {
            // The same seed gives both sorters identical input, and keys drawn from -100 to 99
            // across 300 pairs guarantee many duplicates.
            Random random = new Random(7);
            long[] pairs = new long[600];
            for (int i = 0; i < pairs.length; i += 2) {
                pairs[i] = random.nextInt(200) - 100;
                pairs[i + 1] = pairs[i] * 3 + 1;
            }
            sorter.accept(pairs);
            for (int i = 0; i < pairs.length; i += 2) {
                assertEquals(pairs[i] * 3 + 1, pairs[i + 1]);
                // Only the key slots at even indices are compared for order; the odd slots are
                // checked through 3k+1.
                if (i > 0)
                    assertTrue(pairs[i - 2] <= pairs[i]);
            }
        }
    }
}
