package CommonLibrary.Collections.Caching;

/**
 * Notified whenever buffers are reclaimed, so that holders of
 * buffer references can invalidate them.
 */
public interface ReclaimListener {
    /**
     * Also called when loadBuffer switches to a new page mid-load.
     */
    void onReclaim();
}
