/*
 * Sorts a long array laid out as (key, value) pairs, comparing keys at even offsets and moving
 * each value with its key. The sort and sortRange methods run an insertion sort. The mergeSort
 * methods run a top-down merge sort that falls back to insertion sort for short ranges. Ranges are
 * inclusive: from should be a key slot and to the last value slot, so the array length is expected
 * to be even.
 */
package CommonLibrary.sorting;

/**
 * Sorts a long array holding successive (key, value) pairs by key; each value moves with its key.
 */
public class LongPairSort {

	/**
	 * Ranges where to - from is below 65 (up to 32 pairs, since to - from is odd) are insertion
	 * sorted instead of split further.
	 */
	private static final int THRESHOLD = 65;

	private LongPairSort() {
	}

	public static void sort(long[] values) {
		sortRange(values, 0, values.length - 1);
	}

	public static void sortRange(long[] values, int from, int to) {
		insertionSort(values, from, to, true);
	}

	public static void insertionSort(long[] values, int from, int to, boolean _ignored) {
		int i = from;
		int j = i;
		// Each pass inserts the pair at i + 2 into the sorted prefix from..i + 1. The loop stops
		// once i + 2 passes the last key slot (to - 1).
		while (i < to - 2) {
			long key = values[i + 2];
			long value = values[i + 3];
			while (key < values[j]) {
				values[j + 2] = values[j];
				values[j + 3] = values[j + 1];
				// Once the shifted pair came from the first slot, j drops to from - 2 so the write
				// below lands at from. The break avoids reading values[from - 2].
				if (j == from) {
					j -= 2;
					break;
				}
				j -= 2;
			}
			values[j + 2] = key;
			values[j + 3] = value;
			i += 2;
			j = i;
		}
	}

	public static void mergeSort(long[] values) {
		mergeSortRange(values, 0, values.length - 1);
	}

	public static void mergeSortRange(long[] values, int from, int to) {
		// The clone must start equal to the array, because each level sorts its halves in the
		// other buffer and merges back.
		mergeSortInto(values, from, to, values.clone());
	}

	public static void mergeSortInto(long[] source, int from, int to, long[] scratch) {
		int length = to - from;
		if (length < THRESHOLD) {
			insertionSort(source, from, to, true);
			return;
		}
		int middle = (from + to) >>> 1;
		// Keeps the left half ending on a value slot. For example, from=0 and to=129 gives 64,
		// which becomes 65, so the halves are 0..65 and 66..129.
		if (middle % 2 == 0) {
			middle++;
		}
		mergeSortInto(scratch, from, middle, source);
		mergeSortInto(scratch, middle + 1, to, source);
		// If the last left key is not above the first right key, the halves are already in order
		// and a plain copy replaces the merge.
		if (scratch[middle - 1] <= scratch[middle + 1]) {
			// "to" is inclusive, so the range holds length + 1 elements
			System.arraycopy(scratch, from, source, from, length + 1);
		}
		else {
			mergeRuns(source, from, to, scratch, middle + 1);
		}
	}

	private static void mergeRuns(long[] destination, int from, int to, long[] source, int offset) {
		int leftIndex = from;
		int rightIndex = offset;
		for (int i = from; i < to; i += 2) {
			// Ties take the left pair first, so equal keys keep their order. The right run is
			// exhausted once rightIndex reaches to + 1.
			if (rightIndex >= to || (leftIndex < offset && source[leftIndex] <= source[rightIndex])) {
				destination[i] = source[leftIndex++];
				destination[i + 1] = source[leftIndex++];
			}
			else {
				destination[i] = source[rightIndex++];
				destination[i + 1] = source[rightIndex++];
			}
		}
	}

	public static void bubbleSort(long[] values) {
		// This bound lets i + 3 reach the final value slot.
		int last = values.length - 3;
		boolean swapped = true;
		while (swapped) {
			swapped = false;
			int i = 0;
			while (i < last) {
				if (values[i] > values[i + 2]) {
					long key = values[i];
					values[i] = values[i + 2];
					values[i + 2] = key;
					long value = values[i + 1];
					values[i + 1] = values[i + 3];
					values[i + 3] = value;
					swapped = true;
				}
				i += 2;
			}
		}
	}
}
