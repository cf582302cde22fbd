/*
 * Preallocates a fixed set of instances, initializes each with the same value, and moves them
 * between an available list and an in-use list. take hands out the last available instance, and
 * release or releaseAll move instances back. The pool creates instances only in its constructor.
 */
package CommonLibrary.Collections;

import java.util.LinkedList;

public class InstancePool<T extends Initializer<ObjectInitializer>, ObjectInitializer> {

    private final LinkedList<T> available = new LinkedList<T>();
    private final LinkedList<T> inUse = new LinkedList<T>();

    public InstancePool(Class<T> type, ObjectInitializer initializer, int initialSize) {
        for (int i = 0; i < initialSize; i++) {
            T element = CommonLibrary.Functions.ReflectionUtils.newInstanceOf(type);
            element.initialize(initializer);
            available.add(element);
        }
    }

    /**
     * @precondition available not empty
     */
    public synchronized T take() {
        assert !available.isEmpty();
        T element = available.removeLast();
        inUse.add(element);
        return element;
    }

    public synchronized void release(T element) {
        for (int i = 0; i < inUse.size(); i++) {
            // Matches by identity, not equals, and an element not in use is ignored.
            if (inUse.get(i) == element) {
                T removed = inUse.remove(i);
                available.add(removed);
                return;
            }
        }
    }

    public synchronized void releaseAll() {
        available.addAll(inUse);
        inUse.clear();
    }

    public synchronized int inUseCount() {
        return inUse.size();
    }
}
