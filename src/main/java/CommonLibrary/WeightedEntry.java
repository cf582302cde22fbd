/*
 * Mutable record of one key's count and percentage. The fields are package-private, so WeightedBag
 * changes them directly, and the natural ordering compares counts only.
 */
package CommonLibrary;

import java.util.Objects;

public class WeightedEntry<T> implements Comparable {

    int count;
    int percentage;
    final T key;

    protected WeightedEntry(T key) {
        this.key = key;
    }

    public T getKey() {
        return key;
    }

    int adjustedCount(int total) {
        // Integer arithmetic: total 200 at 30% gives 200 - 60 = 140, so a larger percentage yields
        // a smaller value.
        return total - (percentage * total / 100);
    }

    public String toString() {
        return "Entry "
                + "count=" + count
                + ", percentage=" + percentage + "}";
    }

    /**
     * Equal when key, count and percentage match, so bags built alike compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof WeightedEntry<?> other && count == other.count
                && percentage == other.percentage && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, count, percentage);
    }

    public int compareCount(WeightedEntry<T> other) {
        // Negative when this count is smaller; entries with equal counts but different keys
        // compare as 0 even though equals tells them apart.
        return this.count - other.count;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object obj) {
        // The raw Comparable argument is cast, so comparing against anything but a WeightedEntry
        // throws ClassCastException.
        return compareCount((WeightedEntry<T>) obj);
    }
}
