/*
 * Counts occurrences per key in a list of WeightedEntry objects and turns those counts into whole
 * percentages that sum to 100. Lookups scan the list with key equals, so their cost grows with the
 * number of keys. computePercentages or assignEqualPercentages must run after counts change,
 * because getPercentage only returns the stored value. Iterating sorts the shared entry list in
 * place by count.
 */
package CommonLibrary;

import CommonLibrary.Functions.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class WeightedBag<T> implements Iterable<T> {

    /**
     * Kept in insertion order until one of the iterators sorts it.
     */
    protected final ArrayList<WeightedEntry<T>> entries;
    /**
     * Floor for computed percentages; 0 with the no-argument constructor.
     */
    private int minWeight;
    /**
     * Set to true by both constructors and read only by equals and hashCode.
     */
    private final boolean balanced;


    public WeightedBag() {
        this.entries = new ArrayList<>();
        this.balanced = true;
    }

    public WeightedBag(int minWeight) {
        this();
        this.minWeight = minWeight;
    }

    @SafeVarargs
    public final void addAll(T... keys) {
        for (T key : keys) {
            var entry = new WeightedEntry<>(key);
            entries.add(entry);
        }
    }

    private WeightedEntry<T> findEntry(T key) {
        for (var entry : entries) {
            if (entry.key.equals(key)) return entry;
        }
        return null;
    }

    private WeightedEntry<T> getOrCreateEntry(T key) {
        var entry = findEntry(key);
        if (entry == null) {
            entry = new WeightedEntry<>(key);
            entries.add(entry);
        }
        return entry;
    }

    /**
     * An unknown key gets a new entry with count 0, so reading a count can grow the bag and change
     * later percentage splits.
     */
    public int getCount(T key) {
        var entry = getOrCreateEntry(key);
        return entry.count;
    }

    public void setCount(T key, int value) {
        var entry = getOrCreateEntry(key);
        entry.count = value;
    }

    public void increment(T key) {
        var entry = getOrCreateEntry(key);
        entry.count++;
    }

    public int getPercentage(T key) {
        // Unlike getCount, an unknown key creates no entry and yields 0.
        var entry = findEntry(key);
        if (entry == null) return 0;
        return entry.percentage;
    }

    public boolean hasPositive() {
        for (var e : entries) {
            if (e.count > 0) return true;
        }
        return false;
    }

    public void assignEqualPercentages() {
        int total = entries.size();
        if (entries.isEmpty()) return;

        // Every entry gets the same share from NumberUtils.percent; adjustPercentages then hands
        // out or takes back the rounding remainder, using the entry count as its total.
        int weight = NumberUtils.percent(1L, total);

        for (var e : entries) {
            e.percentage = weight;
        }

        adjustPercentages(total);
    }

    public void computePercentages() {
        int totalWeight = 0;
        // An empty bag returns before touching minWeight, so nothing changes.
        if (entries.isEmpty()) return;

        for (var entry : entries) {
            totalWeight += entry.count;
        }

        // More than ten entries raises the floor to 2 for good, since the field is overwritten; it
        // stays at most 100 / size, so the floors alone never pass 100.
        if (entries.size() > 10) {
            minWeight = Math.min(2, 100 / entries.size());
        }

        for (var e : entries) {
            // Each share is rounded by NumberUtils.percentSafe and lifted to minWeight, so the sum
            // may land above or below 100 before the adjustment.
            int pct = NumberUtils.percentSafe(e.count, totalWeight);
            if (pct < minWeight) pct = minWeight;
            e.percentage = pct;
        }

        adjustPercentages(totalWeight);
    }

    // Nudges single entries up or down until the percentages add up to exactly 100
    private void adjustPercentages(int totalWeight) {
        int percentageSum = 0;
        for (var e : entries) {
            percentageSum += e.percentage;
        }

        while (percentageSum > 100) {
            // adjustedCount shrinks as the percentage grows (total 200: 30% gives 140, 10% gives
            // 180), so excess points come off the largest share still above minWeight; if every
            // entry sits at the floor, the loop stops and the sum stays above 100.
            var lowest = findLowest(totalWeight);
            if (lowest == null)
                break;
            lowest.percentage--;
            percentageSum--;
        }
        while (percentageSum < 100) {
            // The highest adjustedCount belongs to the smallest share, so missing points go there;
            // with equal values, such as a total of 0, the first entry in list order wins.
            findHighest(totalWeight).percentage++;
            percentageSum++;
        }
    }

    public List<T> getKeys() {
        List<T> keys = new ArrayList<>();
        for (var e : entries) {
            keys.add(e.key);
        }
        return keys;
    }

    private WeightedEntry<T> findLowest(int totalWeight) {
        WeightedEntry<T> lowest = null;
        int lowestValue = Integer.MAX_VALUE;
        for (var entry : entries) {
            int value = entry.adjustedCount(totalWeight);
            if (value < lowestValue && entry.percentage > minWeight) {
                lowest = entry;
                lowestValue = value;
            }
        }
        return lowest;
    }

    private WeightedEntry<T> findHighest(int totalWeight) {
        WeightedEntry<T> highest = null;
        int highestValue = Integer.MIN_VALUE;
        for (var entry : entries) {
            int value = entry.adjustedCount(totalWeight);
            if (value > highestValue) {
                highest = entry;
                highestValue = value;
            }
        }
        return highest;
    }

    public T getMostCommon() {
        T mostCommon = null;
        // Ties keep the first entry in the current list order, and an empty bag yields null.
        long maxCount = Long.MIN_VALUE;
        for (var e : entries) {
            if (e.count > maxCount) {
                mostCommon = e.key;
                maxCount = e.count;
            }
        }
        return mostCommon;
    }

    public T getLeastCommon(boolean allowZeros) {
        T leastCommon = null;
        long minCount = Long.MAX_VALUE;
        for (var e : entries) {
            // With allowZeros false, entries with zero or negative counts are passed over, and
            // null comes back if none are positive.
            if (e.count < minCount && (allowZeros || e.count > 0)) {
                leastCommon = e.key;
                minCount = e.count;
            }
        }
        return leastCommon;
    }

    public Iterator<T> iterator() {
        return ascendingIterator();
    }

    public Iterator<T> ascendingIterator() {
        // The sort is stable and ascending by count, and it reorders the shared list, which can
        // change what equals reports afterwards.
        Collections.sort(entries);
        return getKeys().iterator();
    }

    public Iterator<T> descendingIterator() {
        Collections.sort(entries);
        // Reversing a stable sort puts entries with equal counts in the opposite of their previous
        // order.
        Collections.reverse(entries);
        return getKeys().iterator();
    }

    public int size() {
        return entries.size();
    }

    public boolean equals(Object o) {
        if (!(o instanceof WeightedBag<?>)) return false;
        var that = (WeightedBag<?>) o;
        // Entries are compared as ordered lists, so two bags with the same counts in a different
        // order are unequal.
        return minWeight == that.minWeight
                && balanced == that.balanced
                && Objects.equals(entries, that.entries);
    }

    public int hashCode() {
        return Objects.hash(entries, minWeight, balanced);
    }

    public static <T> WeightedBag<T> of(T key) {
        var instance = new WeightedBag<T>();
        // With one entry the adjustment always forces its percentage to exactly 100.
        instance.setCount(key, 100);
        instance.computePercentages();
        return instance;
    }

}
