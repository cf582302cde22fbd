package CommonLibrary.Collections.Caching;

import CommonLibrary.Collections.Caching.Readers.ByteReader;
import CommonLibrary.Collections.Caching.Readers.IntReader;
import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.Pair;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class provides a way of fetching content from some arbitrary resource and buffer it in memory for ease to access.
 * The mechanism how the content is fetched is implemented externally.
 * This class is thread safe.
 *
 * @param <LoadContext> Any context object (of nullable) will be encapsulated in each load operation
 */
public abstract class BufferCache<LoadContext> implements AutoCloseable {


    private final LatchMap locks;
    private final BufferAllocator allocator;
    //TODO : this is just wrong, should be keyed
    protected final ReclaimListener listener;
    /**
     * Maps register to handle. An entry appears only after its content has been fully loaded.
     */
    private final ConcurrentHashMap<Long, BufferHandle> entries;
    private int reclaimCount;

    public BufferCache(ReclaimListener listener) {
        this.listener = listener;
        this.locks = new LatchMap();
        this.allocator = new BufferAllocator();
        this.entries = new ConcurrentHashMap<Long, BufferHandle>();

    }

    /**
     * Must be called before any read or load. See BufferAllocator.allocate.
     */
    public void allocate(long size, int blockSize) {
        allocator.allocate(size, blockSize);
    }

    /**
     * Reading a single byte:
     * <p>1. Get the buffer handle
     * <p>2. Get the page from buffer handle
     * <p>3. Acquire read handle
     * <p>4. Update last modified time
     * <p>5. Read the byte using ByteReader
     * <p>6. Check if buffer is still valid, otherwise read again
     * <p>7. Release read lock
     *
     * @param register  The register identifies the buffer which key (but in long)
     * @param start     Offset from the start of the array
     * @param loadContext Any context object will be supplied when loading content
     */
    public byte readByte(long register, boolean sampleOnly, ByteReader reader, int start, LoadContext loadContext) {
        BufferHandle buffHandle;
        Page page;
        byte b;

        // Returns -1 when sampleOnly is set and the register is not cached.
        buffHandle = acquireBuffer(register, sampleOnly, loadContext);
        if (buffHandle == null)
            return -1;

        page = buffHandle.page;
        // The read lock makes this wait while loadBuffer holds the write lock to load into the
        // same page.
        page.lock.readLock().lock();
        try {
            page.lastAccess = System.currentTimeMillis();
            b = reader.readByte(page.data, start, buffHandle.offset);
            //todo, abstract byte with byte array
            if (!buffHandle.valid)
                System.out.println("retry");
            else
                return b;
        } finally {
            page.lock.readLock().unlock();
        }
        // A reclaim invalidated the handle during the read, so look the register up again, which
        // may reload it.
        return readByte(register, sampleOnly, reader, start, loadContext);
    }

    public int readInt(long register, boolean sampleOnly, IntReader reader, int intStart, LoadContext loadContext) {
        BufferHandle buffHandle;
        Page page;
        int result;

        buffHandle = acquireBuffer(register, sampleOnly, loadContext);
        if (buffHandle == null)
            return -1;

        synchronized (page = buffHandle.page) {
            page.lastAccess = System.currentTimeMillis();
            result = reader.readInt(page.data, intStart, buffHandle.offset);
            if (!buffHandle.valid)
                System.out.println("retry");
            else
                return result;
        }
        // Same retry as readByte: the handle went stale, so reacquire it.
        return readInt(register, sampleOnly, reader, intStart, loadContext);
    }

    public boolean readBytes(long register, boolean sampleOnly, byte[] dst, LoadContext loadContext) {
        BufferHandle buffHandle;
        Page page;

        buffHandle = acquireBuffer(register, sampleOnly, loadContext);
        if (buffHandle == null)
            return false;

        synchronized (page = buffHandle.page) {
            page.lastAccess = System.currentTimeMillis();
            // Copies exactly the handle's length into dst from index 0, so dst must hold at least
            // that many bytes.
            System.arraycopy(page.data, buffHandle.offset, dst, 0, buffHandle.length);
            if (!buffHandle.valid)
                return readBytes(register, sampleOnly, dst, loadContext);
            else
                return true;
        }
    }

    /**
     * 1. Get the buffer handle for the page
     * <p/>2. If buffer handle not found, we have two possibilities:
     * -- a. The buffer handle is scheduled to be loaded, we must then block in order to receive its latch (to mandate single content access when multiple request occur)
     * -- b. No buffer handle was even initiated for the key
     * <p/>TODO : is invalid check buffer should also be performed here?
     */
    private BufferHandle acquireBuffer(long register, boolean sampleOnly, LoadContext loadContext) {
        BufferHandle bufferHandle;
        // Fast path: an existing entry is returned without touching any latch.
        bufferHandle = entries.get(register);

        if (bufferHandle == null) {
            // sampleOnly never triggers a load.
            if (sampleOnly)
                return null;

            KeyLatch buffLock;
            boolean isLoader;
            // The first thread to ask for a missing register becomes its loader. Later threads get
            // the same latch until it is released.
            Pair<KeyLatch, Boolean> latchResult = locks.acquire(register);
            buffLock = latchResult.first;
            isLoader = latchResult.second;

            //double verification, in case some other thread has already loaded the content (also if the case is a)
            if (entries.containsKey(register)) {
                locks.release(register, buffLock);
                return acquireBuffer(register, false, loadContext);
            }

            if (!isLoader) {
                // Waits for the loader to release the latch, then looks again. If that load
                // produced nothing, a waiter becomes the next loader.
                buffLock.await();
                return acquireBuffer(register, false, loadContext);
            }

            try {
                bufferHandle = loadBuffer(register, loadContext);
                // The entry is stored before the latch is released, so woken waiters find it on
                // their retry.
                if (bufferHandle != null)
                    entries.put(register, bufferHandle);
            } finally {
                locks.release(register, buffLock);
            }
        }
        return bufferHandle;
    }

    //TODO, lock the page properly (in this case we need to lock the allocator)
    private void reclaimBuffers(Stack<Integer> reclaimCandidates, boolean returnToFreeStack) {
        // Invalidates and drops every entry on a candidate page. Resize passes returnToFreeStack=false
        // because its indexes lie past the shrunken page array and must not return to the free
        // stack.
        synchronized (allocator) {
            System.out.println("partial reclaim buffers");
            for (Map.Entry<Long, BufferHandle> entry : entries.entrySet()) {
                if (reclaimCandidates.contains(entry.getValue().bufferIndex)) {
                    // Set before removal so readers still holding this handle see it is stale and
                    // retry.
                    entry.getValue().valid = false;
                    entries.remove(entry.getKey());
                }
            }

            //Restore the free buffer indexes stack
            if (returnToFreeStack)
                allocator.returnIndexes(reclaimCandidates);

            assert allocator.allReleased();
            reclaimCount++;
            listener.onReclaim();
        }
    }

    public void resize(long newMaxSize) {
        synchronized (allocator) {
            // Each rejected attempt reclaims the oldest pages and tries again; after 100 attempts
            // it gives up.
            int retryCount = 100;
            int retries;
            //TODO, lock the page properly (in this case we need to lock the allocator)
            for (retries = 0; retries < retryCount; retries++) {
                try {
                    Stack<Integer> droppedIndexes = allocator.resize(newMaxSize);
                    // A null result means no page was dropped: the change was ignored or the cache
                    // grew.
                    if (droppedIndexes != null)
                        reclaimBuffers(droppedIndexes, false);
                    return;
                } catch (ResizeRejectedException e) {
                    //We were not able to resize the allocator without losing useful information. Suggested solution:
                    //Keep most frequently used blocks, throw away the rest and try again
                    reclaimBuffers(allocator.selectReclaimCandidates(), true);
                }
            }
            throw new CommonException("Suspicious amount of resize retries: " + retryCount);
        }
    }

    /**
     * Important, only calls that hold the buffer handle latches are allowed to modify / free buffers
     */
    public BufferHandle loadBuffer(long key, LoadContext loadContext) {
        BufferSlot fromBuff;
        boolean reclaimed = false;
        int buffStart, contentLength;

        while (true) {
            try {
                // This thread's current page; content is appended at its writePosition.
                fromBuff = allocator.obtainBuffer();
                // Captured before the load, because the handle's offset is where this content
                // starts.
                buffStart = fromBuff.writePosition;
                // Held for the whole load so readByte on this page waits until the content is
                // complete.
                fromBuff.page.lock.writeLock().lock();
                try {
                    contentLength = load(key, fromBuff, loadContext);
                } finally {
                    fromBuff.page.lock.writeLock().unlock();
                }
                if (contentLength == -2)
                    return null;

                // -1 means the current page is full. One switch to a fresh page is allowed; a
                // second -1 means the content is larger than a whole page.
                if (contentLength == -1) {
                    if (reclaimed)
                        throw new BufferSizeTooSmallException("Unable to load key (" + key + ") with a full noPiece pageBuffer, most likely pageBuffer size is too small");
                    allocator.newBuffer();
                    listener.onReclaim();
                    reclaimed = true;
                } else {
                    // load only writes, and the position advances here after success. Example:
                    // writePosition 100 and 40 loaded gives a handle at offset 100, length 40,
                    // with the next write at 140.
                    fromBuff.writePosition += contentLength;
                    break;
                }

            } catch (NoEmptyBuffersException e) {
                //There is no buffer available for writing, therefore, we reclaim the buffers that have been used the longest time ago
                reclaimOldest();
                allocator.newBuffer();
            }
        }
        return new BufferHandle(fromBuff.page, fromBuff.bufferIndex, buffStart, contentLength);
    }


    private void reclaimOldest() {
        synchronized (allocator) {
            reclaimBuffers(allocator.selectReclaimCandidates(), true);
        }
    }

    /**
     * Loads the content for the key into the target buffer.
     *
     * @return the number of bytes written, -1 if the content does not fit in the buffer, -2 if there is nothing to load
     */
    public abstract int load(long key, BufferSlot targetBuffer, LoadContext loadContext);

    public int size() {
        return entries.size();
    }

    public long usedBytes() {
        return allocator.usedBytes();
    }

    public long capacity() {
        // All pages together; a remainder of the allocated size smaller than a page is not counted.
        return allocator.pageCount() * allocator.getBlockSize();
    }

    public int getReclaimCount() {
        return reclaimCount;
    }

    @Override
    public void close() {
        // After this the allocator holds no pages, and the cache can no longer be used.
        allocator.close();
    }
}
