/*
 * One-shot gate for a key: await blocks until release sets the released flag. Once released it
 * stays open, so later awaits return at once. An interrupt while waiting becomes a
 * CommonException.
 */
package CommonLibrary.Collections.Caching;

import CommonLibrary.Exceptions.CommonException;

public class KeyLatch {

    public final long key;
    boolean released;

    public KeyLatch(long key) {
        this.key = key;
    }


    public void await() {
        synchronized (this) {

            try {
                // Loops so a wakeup without release waits again.
                while (!this.released)
                    this.wait();
            } catch (InterruptedException e) {
                throw new CommonException("interrupted: \r\n" + e);
            }
        }
    }

    public void release() {
        synchronized (this) {
            this.released = true;
            this.notifyAll();
        }
    }
}
