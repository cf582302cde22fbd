/*
 * Builds maps from a list of keys and a parallel list of values. Lists of different lengths are
 * rejected before anything is put.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.HashMap;
import java.util.List;

public class MapUtils {

    private MapUtils() {
        throw new CommonException("shouldn't call this");
    }

    /** Pairs keys and values by index. */
    public static <K, V> HashMap<K, V> zipToMap(List<K> keys, List<V> values) {
        checkSizes(keys.size(), values.size());
        // A capacity of twice the key count keeps the map under HashMap's default load factor of
        // 0.75, so it never resizes while being filled.
        HashMap<K, V> map = new HashMap<>(keys.size() * 2);
        for (int i = 0; i < keys.size(); i++)
            map.put(keys.get(i), values.get(i));
        return map;
    }

    public static <K> Object2LongOpenHashMap<K> zipToLongMap(List<K> keys, LongList values) {
        checkSizes(keys.size(), values.size());
        // The fastutil expected-size constructor sizes the table for keys.size() entries.
        Object2LongOpenHashMap<K> map = new Object2LongOpenHashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++)
            map.put(keys.get(i), values.getLong(i));
        return map;
    }

    private static void checkSizes(int keys, int values) {
        if (keys != values)
            throw new IllegalArgumentException(keys + " keys but " + values + " values");
    }
}
