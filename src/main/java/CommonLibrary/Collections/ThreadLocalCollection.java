/*
 * A ThreadLocal that also records each thread's value in a map keyed by thread, so iterating
 * yields the values of every thread that has one. Values enter the map through set, or through
 * initialValue when a supplier was given. With no supplier, initialValue is null. Iteration reads
 * the map, not the ThreadLocal state.
 */
package CommonLibrary.Collections;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ThreadLocalCollection<ItemType> extends ThreadLocal<ItemType> implements Iterable<ItemType> {

    final ConcurrentHashMap<Thread, ItemType> valuesByThread = new ConcurrentHashMap<Thread, ItemType>();
    private Supplier<ItemType> initializer;

    public ThreadLocalCollection(Supplier<ItemType> initializer) {
        this.initializer = initializer;
    }

    public ThreadLocalCollection() {
    }

    @Override
    protected ItemType initialValue() {
        if (initializer == null)
            return null;
        ItemType value = initializer.get();
        Thread thread = Thread.currentThread();
        // A null value is not recorded, since the map holds no nulls.
        valuesByThread.compute(thread, (t, old) -> value);
        return value;
    }

    @Override
    public void set(ItemType value) {
        Thread thread = Thread.currentThread();
        // Setting null drops the thread's recorded value.
        valuesByThread.compute(thread, (t, old) -> value);

        // Stores the value in the ThreadLocal as well, so get in this thread returns it.
        super.set(value);
    }

    @Override
    public Iterator<ItemType> iterator() {
        return valuesByThread.values().iterator();
    }
}
