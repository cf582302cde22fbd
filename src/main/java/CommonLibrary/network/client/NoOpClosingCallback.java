/*
 * Closing callback for callers that need no action on disconnect.
 */
package CommonLibrary.network.client;

public class NoOpClosingCallback implements ClosingCallback {
    @Override
    public void onClosing() {
    }
}
