/*
 * A fixed byte block with a last access time, which reclaim uses to pick the oldest pages, and a
 * read-write lock guarding its data.
 */
package CommonLibrary.Collections.Caching;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Page {
    public final byte[] data;
    public volatile long lastAccess;
    //todo: make lock late bound to improve resource usage
    public final ReadWriteLock lock;

    public Page(byte[] data) {
        lock = new ReentrantReadWriteLock();
        this.data = data;
    }

    public int size(){
        return data.length;
    }
}
