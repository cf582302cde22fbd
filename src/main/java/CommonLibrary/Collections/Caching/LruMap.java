/*
 * Keeps at most maxSize entries in access order, so each insertion past that limit drops the least
 * recently used entry.
 */
package CommonLibrary.Collections.Caching;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<Key, Value> extends LinkedHashMap<Key, Value> {
    private static final long serialVersionUID = 1L;
    private final int maxSize;

    public LruMap(int maxSize) {
        super(maxSize, 1.0f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Key, Value> eldest) {
        return size() > maxSize;
    }
}
