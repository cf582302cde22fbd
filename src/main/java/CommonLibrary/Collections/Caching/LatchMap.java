package CommonLibrary.Collections.Caching;

import CommonLibrary.Pair;

import java.util.HashMap;

public class LatchMap {
    final HashMap<Long, KeyLatch> latches = new HashMap<Long, KeyLatch>();

    /**
     * getOrCreate
     *
     * @param key The register (64 bits) that identifies the content
     *            If the latch didn't exist, it will be created
     *            If a preexisting lock is returned, it can be concluded that YOU ARE NOT the owner of the latch,
     *            otherwise all is good and can be concluded.
     * @return the existing or newly created lock
     */
    public synchronized Pair<KeyLatch, Boolean> acquire(final long key) {
        //TODO, not performing well enough, inspect correctness after optimizing the rest.
        KeyLatch latch = latches.get(key);
        // The first caller for a key gets a new latch and true, marking it as the loader. Later
        // callers get that same latch and false.
        if (latch == null) {
            KeyLatch keyLatch = new KeyLatch(key);
            latches.put(key, keyLatch);
            return new Pair<KeyLatch, Boolean>(keyLatch, true);
        }
        return new Pair<KeyLatch, Boolean>(latch, false);
    }


    public synchronized void release(long key, KeyLatch latch) {
        // Removed before waking waiters, so a later acquire for this key creates a fresh latch.
        latches.remove(key);
        latch.release();
    }

}
