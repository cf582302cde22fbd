/*
 * Records where one loaded entry lives: its page and page index, the content offset and length,
 * and a valid flag cleared on reclaim.
 */
package CommonLibrary.Collections.Caching;

public class BufferHandle {
    final Page page;
    final int bufferIndex;
    final int offset;
    final int length;
    volatile boolean valid;


    public BufferHandle(Page page, int bufferIndex, int offset, int length) {
        this.page = page;
        this.bufferIndex = bufferIndex;
        this.offset = offset;
        this.length = length;
        this.valid = true;
    }


}
