/*
 * Tracks a thread's write position in one page. write copies bytes at writePosition, or returns -1
 * when the rest is too short, and the caller advances writePosition.
 */
package CommonLibrary.Collections.Caching;

public class BufferSlot {

    public Page page;
    public int writePosition;
    public int bufferIndex;

    public BufferSlot(Page page, int bufferIndex) {
        this.page = page;
        this.bufferIndex = bufferIndex;
        this.writePosition = 0;

    }

    public int write(byte[] content, int length) {
        if (page.size() - writePosition < length)
            return -1;
        System.arraycopy(content, 0, page.data, writePosition, length);

        return length;
    }

}
