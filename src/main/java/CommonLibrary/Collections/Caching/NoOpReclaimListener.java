/*
 * Reclaim listener whose onReclaim does nothing, for callers needing no notice.
 */
package CommonLibrary.Collections.Caching;

public class NoOpReclaimListener implements ReclaimListener {
    @Override
    public void onReclaim() {
    }
}
