package CommonLibrary.Properties;

/** Gives each thread its own empty inheritance stack. */
final class InheritanceStackLocal extends ThreadLocal<InheritanceStack> {
    protected InheritanceStack createStack() {
        return new InheritanceStack();
    }

    /**
     * Each thread gets a fresh stack the first time it calls get.
     */
    @Override
    protected InheritanceStack initialValue() {
        return createStack();
    }
}
