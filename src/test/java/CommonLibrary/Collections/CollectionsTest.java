/*
 * Exercises the collection helpers: ObjectPool and InstancePool reuse, BoundedList sorting with
 * free slots, RoundRobinIterator wrap-around, UniqueList duplicate rejection and
 * ThreadLocalCollection values kept per thread. Each test builds its collection, drives it through
 * a short sequence of calls and checks the visible result, so the order of calls inside a test
 * matters.
 */
package CommonLibrary.Collections;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class CollectionsTest {

    /**
     * Minimal element for the pools and lists: value is read only by the sort and round-robin
     * checks, and initialize ignores its argument.
     */
    static class Item implements Initializer<Object> {
        int value;

        Item() {
        }

        Item(int value) {
            this.value = value;
        }

        @Override
        public void initialize(Object init) {
        }
    }

    @Test
    void objectPoolAcquiresAgainAfterClear() {
        ObjectPool<Item> pool = new ObjectPool<>(3, Item.class);
        for (int i = 0; i < 3; i++)
            pool.acquire();
        // After clear the three earlier acquires no longer count, so three more must succeed, give
        // three distinct objects and leave the pool at its capacity of 3.
        pool.clear();
        Set<Item> again = new HashSet<>();
        for (int i = 0; i < 3; i++)
            again.add(pool.acquire());
        assertEquals(3, again.size());
        assertEquals(3, pool.getSize());
    }

    @Test
    void poolsTakeBackWhatIsReleased() {
        InstancePool<Item, Object> instances = new InstancePool<>(Item.class, null, 2);
        Item first = instances.take();
        instances.take();
        // Releasing first leaves one instance taken, and the next take must hand first back rather
        // than build a new one.
        instances.release(first);
        assertEquals(1, instances.inUseCount());
        assertSame(first, instances.take());

        ObjectPool<Item> pool = new ObjectPool<>(3, Item.class);
        Item kept = pool.acquire();
        pool.acquire();
        pool.acquire();
        // The assertion below requires that after truncate(true) and two more acquires, first() is
        // still the item acquired first.
        pool.truncate(true);
        pool.acquire();
        pool.acquire();
        assertSame(kept, pool.first());
        // A pool of capacity 0 must accept clear without throwing.
        new ObjectPool<Item>(0, Item.class).clear();
    }

    @Test
    void boundedListSortsWithFreeSlotsAndRoundRobinWraps() {
        BoundedList<Item> list = new BoundedList<>(5);
        list.add(new Item(2));
        list.add(new Item(1));
        list.sort((a, b) -> Integer.compare(a.value, b.value));
        assertEquals(1, list.first().value);
        assertEquals(2, list.last().value);
        // Only two of five slots are filled, so after the sort items 1 and 2 come first and index
        // 2 is a free slot that reads as null.
        assertNull(list.get(2));

        list.add(new Item(3));
        RoundRobinIterator<Item> robin = new RoundRobinIterator<>();
        robin.start(list);
        // One next() on the iterator moves the robin's position, and the for-each loop starts from
        // there: with the list 1, 2, 3 it visits 2, then 3, then wraps to 1.
        robin.iterator().next();
        List<Integer> order = new ArrayList<>();
        for (Item item : robin)
            order.add(item.value);
        assertEquals(List.of(2, 3, 1), order);
    }

    @Test
    void uniqueListAndThreadLocalCollection() throws InterruptedException {
        UniqueList<String> unique = new UniqueList<>();
        assertTrue(unique.add("a"));
        assertFalse(unique.add("a"));
        // Neither the indexed add of an existing element nor the repeated a inside addAll may
        // create a second copy; only b is new, so the list ends as a, b.
        unique.add(0, "a");
        assertFalse(unique.addAll(List.of("b", "a")));
        assertEquals(List.of("a", "b"), unique);

        AtomicInteger counter = new AtomicInteger();
        // Each thread's first get runs the supplier once, so the main thread gets 1 and the second
        // thread 2, and forEach then sees the values of both threads.
        ThreadLocalCollection<Integer> perThread = new ThreadLocalCollection<>(counter::incrementAndGet);
        assertEquals(1, perThread.get());
        Thread other = new Thread(perThread::get);
        other.start();
        other.join();
        Set<Integer> seen = new HashSet<>();
        perThread.forEach(seen::add);
        assertEquals(Set.of(1, 2), seen);

        // After set(null) this thread's value is null and forEach skips it, leaving only the other
        // thread's 2; a supplier that returns null likewise gives null.
        perThread.set(null);
        assertNull(perThread.get());
        seen.clear();
        perThread.forEach(seen::add);
        assertEquals(Set.of(2), seen);
        assertNull(new ThreadLocalCollection<>(() -> null).get());
    }
}
