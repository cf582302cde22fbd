/*
 * A BoundedList whose elements come from an InstancePool of the same capacity. acquire takes an
 * instance and appends it, and truncate hands the dropped instances back to the pool before
 * clearing their slots.
 */
package CommonLibrary.Collections;

public class ObjectPool<T extends Initializer> extends BoundedList<T> {
    private final InstancePool pool;

    public ObjectPool(int size, Class type) {
        super(size);
        pool = new InstancePool(type, null, size);
    }

    public T acquire() {
        T value = (T) pool.take();
        add(value);
        return value;
    }

    /**
     * Releases the objects in use back to the pool and truncates the list
     */
    @Override
    public void truncate(boolean keepFirst) {
        if (keepFirst) {
            for (int i = 1; i < getSize(); i++)
                pool.release(get(i));
        } else
            pool.releaseAll();
        super.truncate(keepFirst);
    }
}
