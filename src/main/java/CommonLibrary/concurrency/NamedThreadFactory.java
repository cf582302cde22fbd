package CommonLibrary.concurrency;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A thread factory that assigns predictable names to newly created threads.
 * <p>
 * Generated names have the shape {@code <prefix>-<factory-ordinal>-thread-<thread-ordinal>}.
 * The factory ordinal is assigned by this class while the thread ordinal is specific to each
 * factory instance.
 * </p>
 */
public final class NamedThreadFactory implements ThreadFactory {

    /**
     * Shared by every instance, so each factory gets a distinct number within the name.
     */
    private static final OrdinalCounter factoryOrdinals = new OrdinalCounter(1);
    private final String namePattern;
    private final ThreadFactory delegate;
    /**
     * Per-factory numbering. Example: the third factory built names its first thread
     * "ParallelizationWorker-3-thread-1".
     */
    private final OrdinalCounter threadOrdinals = new OrdinalCounter(1);

    /**
     * Creates a factory whose threads are named from the supplied prefix.
     *
     * @param namePrefix the non-blank prefix used when naming threads
     * @throws NullPointerException if {@code namePrefix} is null
     * @throws IllegalArgumentException if {@code namePrefix} is blank
     */
    public NamedThreadFactory(String namePrefix) {
        Objects.requireNonNull(namePrefix, "namePrefix");
        if (namePrefix.isBlank()) {
            throw new IllegalArgumentException("namePrefix must not be blank");
        }

        // The prefix and factory ordinal are fixed once, so only the thread ordinal varies between
        // names.
        namePattern = namePrefix + "-" + factoryOrdinals.next() + "-thread-";
        delegate = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);
        // Only the name is replaced. Other thread settings come from
        // Executors.defaultThreadFactory.
        thread.setName(namePattern + threadOrdinals.next());
        return thread;
    }

}
