package CommonLibrary.Collections.Caching;

import CommonLibrary.Collections.ThreadLocalCollection;
import CommonLibrary.Functions.TextUtil;
import CommonLibrary.Functions.NumberUtils;

import java.util.Stack;

/**
 * Splits the cache into fixed-size pages. Each thread appends to its own current page; other pages
 * are free or hold loaded content.
 */
public class BufferAllocator implements AutoCloseable {
    private Page[] pages;
    private ThreadLocalCollection<BufferSlot> currentBuffer;
    private Stack<Integer> freeIndexes;
    private int blockSize;
    private long maxSize;

    public void allocate(long maxSize, int blockSize) {
        this.blockSize = blockSize;

        checkSize(maxSize, getBlockSize());
        this.maxSize = maxSize;

        // The remainder is dropped, e.g. maxSize 10,500 with blockSize 1,000 gives 10 pages.
        int pageCount = (int) (maxSize / blockSize);
        pages = new Page[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pages[i] = new Page(new byte[blockSize]);
        }
        freeIndexes = createFreeStack();
        // There is no initializer, so a thread's slot reads null until newBuffer sets it.
        currentBuffer = new ThreadLocalCollection<BufferSlot>();

    }

    private void checkSize(long maxSize, long blockSize) {
        if (maxSize < blockSize) {
            throw new IllegalArgumentException("The specified maximum size: " + maxSize + " is less than minimum size: " + blockSize);
        }
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Puts the given page indexes back on the free stack, skipping those already there.
     *
     * @param pageIndexes the page indexes to return
     */
    public void returnIndexes(Stack<Integer> pageIndexes) {
        //TODO remove bubbling
        for (Integer pageIndex : pageIndexes) {
            // Already-present indexes are skipped so no page can be handed out twice.
            if (freeIndexes.contains(pageIndex))
                ;
            else
                freeIndexes.push(pageIndex);
        }
    }


    private Stack<Integer> createFreeStack() {
        Stack<Integer> freeStack = new Stack<Integer>();
        // Pushed in descending order so that pages are popped 0, 1, 2, and so on.
        for (int i = pages.length - 1; i >= 0; i--) {
            freeStack.push(i);
        }
        return freeStack;
    }


    //TODO this is a greedy algorithm, and therefore may not be optimal.
    public Stack<Integer> selectReclaimCandidates() {
        //It is important to know the minimum size since decisions are based on it.
        //Someone will attempt to insert in the middle of the partial reclaim
        //Therefore, we need to ensure we have continuous insertion point available.
        //Minimum distance will be 2, although it should always be at least 10% of all buffers.
        int minDistance = Math.max(pageCount() / 10, 2);

        // Picks minDistance pages, oldest lastAccess first, skipping any thread's current page; fewer
        // when fewer pages are left. For example, 50 pages give 5 and 15 pages give 2.
        int currentIndex = -1;

        Stack<Integer> selectedIndexes = new Stack<Integer>();


        // Starting below every real time means never-read pages (lastAccess 0) are picked first.
        long minTime = Long.MIN_VALUE;
        long nextTime = Long.MAX_VALUE;
        while (selectedIndexes.size() < minDistance) {
            for (int i = 0; i < pages.length; i++) {
                if (selectedIndexes.contains(i))
                    continue;
                Page current = pages[i];
                if (current.lastAccess < nextTime &&
                        current.lastAccess > minTime && !isBufferInUse(i)) {
                    currentIndex = i;
                    nextTime = current.lastAccess;
                }
            }

            if (nextTime == Long.MAX_VALUE) {
                // A pass found nothing newer, so the bound drops back to the start, which admits
                // pages whose lastAccess equals the last pick. A pass from the start that finds
                // nothing means no page is left to pick.
                if (minTime == Long.MIN_VALUE)
                    break;
                minTime = Long.MIN_VALUE;
            } else {
                selectedIndexes.push(currentIndex);
                minTime = nextTime;
                nextTime = Long.MAX_VALUE;
            }
        }
        return selectedIndexes;
    }

    private boolean isBufferInUse(int testIndex) {
        // Also counts slots of threads that have ended, since entries in currentBuffer are never
        // removed.
        for (BufferSlot slot : currentBuffer) {
            if (slot == null)
                continue;

            if (slot.bufferIndex == testIndex)
                return true;
        }
        return false;
    }

    public synchronized BufferSlot obtainBuffer() {
        // The first call on a thread creates its slot.
        BufferSlot buffer = currentBuffer.get();

        if (buffer == null)
            buffer = newBuffer();

        return buffer;

    }

    /**
     * Replaces this thread's slot. The old page keeps its content and is not freed here.
     */
    public synchronized BufferSlot newBuffer() {
        //There are no free pages left
        if (freeIndexes.empty()) {
            throw new NoEmptyBuffersException();
        }
        int freeIndex = freeIndexes.pop();
        BufferSlot newBuffer = new BufferSlot(pages[freeIndex], freeIndex);
        currentBuffer.set(newBuffer);
        return newBuffer;
    }

    public boolean allReleased() {
        // True when no free index is still some thread's current page.
        for (Integer index : freeIndexes) {
            if (isBufferInUse(index))
                return false;
        }
        return true;
    }

    public int pageCount() {
        return pages.length;
    }

    /**
     * @return An array of allocation changes that must be redone.
     */
    public synchronized Stack<Integer> resize(long newMaxSize) throws ResizeRejectedException {
        checkSize(newMaxSize, getBlockSize());
        long sizeDelta = newMaxSize - maxSize;

        // Small changes are ignored and return null.
        if (isResizeNegligible(sizeDelta, newMaxSize))
            return null;

        TextUtil.printLineTimestamped("Resize");

        int pageCount = (int) (newMaxSize / blockSize);
        Stack<Integer> invalidIndexes = new Stack<Integer>();

        //Growing
        if (sizeDelta > 0) {
            int oldPageCount = pages.length;
            Page[] newPages = new Page[pageCount];
            for (int i = 0; i < pageCount; i++) {

                if (i < oldPageCount)
                    newPages[i] = pages[i];
                else
                    newPages[i] = new Page(new byte[blockSize]);
            }
            //Put the new allocated pages up for grabs
            for (int i = oldPageCount; i < pageCount; i++) {
                // New indexes land on top of the stack, so they are handed out next.
                freeIndexes.push(i);
            }
            pages = newPages;
            maxSize = newMaxSize;
            return null;
        } else {
            // Shrinking drops pages past the new count, and their indexes are returned so the
            // caller can invalidate them. The old count comes from maxSize, which a rejected
            // shrink leaves as it was, so a retry drops the same indexes.
            Page[] newPages = new Page[pageCount];
            for (int i = 0; i < maxSize / blockSize; i++) {
                if (i < pageCount) {
                    newPages[i] = pages[i];
                } else
                    invalidIndexes.add(i);
            }
            pages = newPages;
            // Must come before reassignPages, which moves slots onto pages popped from the rebuilt
            // stack.
            rebuildFreeStack(pageCount);
            reassignPages(invalidIndexes);
            maxSize = newMaxSize;
        }
        return invalidIndexes;

    }

    private void rebuildFreeStack(int newPageCount) {
        boolean[] isInUse = new boolean[newPageCount];
        for (BufferSlot slot : currentBuffer) {
            if (slot == null)
                continue;

            if(slot.bufferIndex >= 0 &&  slot.bufferIndex < newPageCount){
                isInUse[slot.bufferIndex] = true;
            }
        }
        // Only pages that were free stay free; the others hold loaded content.
        Stack<Integer> freeStack = new Stack<Integer>();
        for(int i = newPageCount - 1; i >= 0; i--){
            if(!isInUse[i] && freeIndexes.contains(i)) freeStack.push(i);
        }
        this.freeIndexes = freeStack;
    }

    private boolean isResizeNegligible(long sizeDelta, long maxSize) {
        // Here maxSize is the new size. Growth under 10 percent, or any change under 10,000,000
        // bytes, is skipped, e.g. shrinking by 5,000,000 bytes.
        int tenMb = 1000 * 1000 * 10;
        int tenPercent = 10;
        int percentDelta = NumberUtils.percent(sizeDelta, maxSize);

        if (sizeDelta > 0 && percentDelta < tenPercent)
            return true;
        else
            return Math.abs(sizeDelta) < tenMb;
    }

    /**
     * Moves every buffer that uses one of the invalid pages to a free page.
     *
     * @throws ResizeRejectedException if no free page is left
     */
    private void reassignPages(Stack<Integer> invalidIndexes) throws ResizeRejectedException {
        for (BufferSlot buffer : currentBuffer) {
            if (buffer == null)
                continue;

            if (!invalidIndexes.contains(buffer.bufferIndex))
                continue;

            if (freeIndexes.isEmpty())
                throw new ResizeRejectedException();

            int newIndex = freeIndexes.pop();
            buffer.page = pages[newIndex];
            buffer.bufferIndex = newIndex;
        }
    }

    public long usedBytes() {
        // Free pages count in full, plus the unwritten tail of each thread's page. Example: 10
        // pages of 1,000 with 6 free and one slot at 300 gives 3,300 used. A remainder of maxSize
        // past the last page is not counted.
        long available = freeIndexes.size() * (long) blockSize;
        for (BufferSlot slot : currentBuffer) {
            if (slot == null)
                continue;
            available += blockSize - slot.writePosition;
        }
        return pages.length * (long) blockSize - available;
    }

    @Override
    public void close() {
        pages = null;
        currentBuffer = null;
        freeIndexes = null;
    }
}
