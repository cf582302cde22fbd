package CommonLibrary.FileHandling;

import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/** Internal bookkeeping object tracking a cached channel and its state. */
@SuppressWarnings("rawtypes")
class ChannelEntry implements Comparable {
	
	final Path path;
	
	/** The underlying channel; may be re-opened if it was closed. */
	volatile FileChannel channel;
	/**
	 * Number of active users. Once the entry is evicted it is set to
	 * <code>Integer.MIN_VALUE</code> so that no further user can acquire it.
	 */
	final AtomicInteger users = new AtomicInteger(0);
	/** nanosecond timestamp used for LRU ordering */
	volatile long lastUsed;
	
	ChannelEntry(Path path, FileChannel channel) {
		this.path = path;
		this.channel = channel;
		lastUsed = System.nanoTime();
	}
	
	void touch() {
		lastUsed = System.nanoTime();
	}
	
	boolean isInUse() { return users.get() > 0; }
	
	/** Try to increment the user count, failing if the entry has been evicted. */
	boolean tryAcquire() {
		while (true) {
			int count = users.get();
			// A negative count marks an evicted entry, which is never handed out again.
			if (count < 0) return false; // evicted
			// If another thread changed the count between the read and this CAS, the loop retries.
			if (users.compareAndSet(count, count + 1)) {
				touch();
				return true;
			}
		}
	}
	
	boolean tryEvict() {
		// Succeeds only with zero users. Setting the count to MIN_VALUE makes every later
		// tryAcquire fail.
		return users.compareAndSet(0, Integer.MIN_VALUE);
	}
	
	void release() { users.decrementAndGet(); }
	
	public Path getPath() {
		return path;
	}
	
	/** Compare by last-used timestamp (oldest first). */
	public int compareLastUsed(ChannelEntry other) {
		// nanoTime values are only meaningful relative to each other, which is all this ordering
		// needs.
		return Long.compare(lastUsed, other.lastUsed);
	}
	
	@Override
	public int compareTo(Object o) {
		return compareLastUsed((ChannelEntry) o);
	}
}
