/*
 * Hook run by ClientHandler each time its channel becomes inactive.
 */
package CommonLibrary.network.client;

public interface ClosingCallback {
    void onClosing();
}
