package CommonLibrary.Serialization;

/**
 * A per-thread, nestable scope in which wire lengths are checked against their upper bounds.
 */
public final class BoundsScope implements AutoCloseable {
    /**
     * A null entry means no scope is open on this thread. Each thread keeps its own depth.
     */
    private static final ThreadLocal<Integer> depth = new ThreadLocal<>();

    private BoundsScope() {
    }

    public static BoundsScope open() {
        Integer current = depth.get();
        depth.set(current == null ? 1 : current + 1);
        // One shared instance: close only decrements the calling thread's counter, so every open
        // must be paired with a close on the same thread.
        return INSTANCE;
    }

    /**
     * Whether a scope is open on the current thread.
     */
    public static boolean isActive() {
        Integer current = depth.get();
        return current != null && current > 0;
    }

    @Override
    public void close() {
        Integer current = depth.get();
        // At depth one the ThreadLocal entry is removed, and extra closes stay harmless.
        if (current == null || current <= 1) {
            depth.remove();
        } else {
            depth.set(current - 1);
        }
    }

    private static final BoundsScope INSTANCE = new BoundsScope();
}
