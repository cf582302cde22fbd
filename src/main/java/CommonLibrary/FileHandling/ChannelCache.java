package CommonLibrary.FileHandling;

import CommonLibrary.Exceptions.CommonException;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bounded cache of read-only {@link FileChannel}s.
 *
 * <p>Threads must call {@link #acquire(Path)} to get a channel and must close
 * the returned {@link FileHandle} when finished. The cache evicts least
 * recently used, idle channels when the size limit is reached.</p>
 */
public class ChannelCache implements AutoCloseable {
	
	private final int maxChannels;
	private final ConcurrentHashMap<Path, ChannelEntry> entries = new ConcurrentHashMap<>();
	private final Object lock = new Object();
	private final AtomicInteger openCount = new AtomicInteger(0);
	
	public ChannelCache(int max) {
		// Fewer than 10 slots are rejected. Below 200 slots, evictIdle still frees at least one
		// channel per pass.
		if (max < 10) throw new IllegalArgumentException("max must be at least 10");
		maxChannels = max;
	}
	
	/**
	 * Acquire a channel for the given path. The returned handle must be closed
	 * to signal that the channel is no longer in use.
	 */
	public FileHandle acquire(Path path) {
		try {
			ChannelEntry entry = entries.get(path);
			// Lock-free fast path. tryAcquire fails only when the entry has been evicted, and the
			// slow path then opens a fresh channel.
			if (entry != null && entry.tryAcquire()) {
				return new FileHandle(this, path, entry);
			}
			return acquireSlow(path);
		} catch (IOException ex) {
			throw new CommonException("Unable to acquire file channel: " + path, ex);
		}
	}
	
	/**
	 * Slow path: open or restore a channel for the path. This acquires the
	 * global lock so channel opening/eviction is serialized.
	 *
	 * @throws IOException if the file cannot be opened for reading
	 */
	private FileHandle acquireSlow(Path path) throws IOException {
		synchronized (lock) {
			// Look again under the lock, because another thread may have opened or evicted this
			// path since the unlocked lookup.
			ChannelEntry entry = entries.get(path);
			if (entry != null) {
				if (entry.tryAcquire()) {
					return new FileHandle(this, path, entry);
				}
				// The entry has been evicted; drop it and open a new channel.
				entries.remove(path, entry);
			}
			
			// Evicting before opening keeps openCount at or below maxChannels. If every channel is
			// in use, evictIdle throws and nothing is opened.
			if (openCount.get() >= maxChannels) {
				evictIdle();
			}
			
			FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
			entry = new ChannelEntry(path, channel);
			// The entry holds its first user before it is put into the map, so it is never seen as
			// idle and cannot be evicted before the caller gets it.
			entry.tryAcquire();
			entries.put(path, entry);
			openCount.incrementAndGet();
			return new FileHandle(this, path, entry);
		}
	}
	
	/** Marks an entry as no longer in use. */
	void release(ChannelEntry entry) {
		entry.release();
	}
	
	/**
	 * Returns the channel of the entry. If the channel was closed the file is
	 * reopened under the global lock.
	 */
	FileChannel channelOf(ChannelEntry entry) throws IOException {
		synchronized (lock) {
			Path path = entry.path;
			// An entry that is no longer mapped has been evicted or replaced. The caller has to
			// acquire a new handle.
			if (entries.get(path) != entry) {
				throw new ClosedChannelException();
			}
			if (!entry.channel.isOpen()) {
				entry.channel = FileChannel.open(path, StandardOpenOption.READ);
			}
			return entry.channel;
		}
	}
	
	/** Close a percentage of the least recently used idle channels. */
	private void evictIdle() {
		// For example, 250 slots gives 2 evictions, and anything below 200 gives 1.
		int targetEvictions = Math.max(1, maxChannels / 100);
		List<ChannelEntry> entryList = idleEntriesSorted();
		List<ChannelEntry> selectedEntries = new ArrayList<>();
		long remaining = targetEvictions;
		for (ChannelEntry entry : entryList) {
			// The post-decrement caps the selection at targetEvictions entries.
			if (remaining-- == 0) {
				break;
			}
			selectedEntries.add(entry);
		}
		if (selectedEntries.isEmpty()) {
			throw new RuntimeException("No channels available to evict - all " + openCount.get() + " are in use!");
		}
		System.out.println("Evicting " + selectedEntries.size() + " file channels (total: " + openCount.get() + ")");
		for (ChannelEntry entry : selectedEntries) {
			// The snapshot may be stale. An entry acquired on the fast path since then has a
			// non-zero count and is skipped.
			if (!entry.tryEvict()) {
				continue;
			}
			Path path = entry.getPath();
			ChannelEntry removed = entries.remove(path);
			if (removed == null) {
				continue;
			}
			try {
				removed.channel.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			openCount.decrementAndGet();
		}
	}
	
	/** Return a snapshot of idle entries sorted from least to most recently used. */
	private ArrayList<ChannelEntry> idleEntriesSorted() {
		ArrayList<ChannelEntry> list = new ArrayList<>();
		// lastUsed is read once per entry, because the fast path may touch an entry during the sort
		Map<ChannelEntry, Long> lastUsed = new IdentityHashMap<>();
		for (ChannelEntry entry : entries.values()) {
			if (!entry.isInUse()) {
				list.add(entry);
				lastUsed.put(entry, entry.lastUsed);
			}
		}
		// Ordered by lastUsed, oldest first.
		list.sort(Comparator.comparing(lastUsed::get));
		return list;
	}
	
	/** True when all channels are currently idle (no active handles). */
	public boolean isIdle() {
		// Runs without the lock, so the answer can already be out of date when it returns.
		for (ChannelEntry entry : entries.values()) {
			if (entry.isInUse()) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void close() {
		synchronized (lock) {
			for (ChannelEntry entry : entries.values()) {
				try {
					entry.channel.close();
				} catch (IOException e) {
					System.err.println("Error closing channel: " + e.getMessage());
				}
			}
			entries.clear();
			openCount.set(0);
		}
	}
}
