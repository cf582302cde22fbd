/*
 * Receives every message ClientHandler reads, on the channel's event loop.
 */
package CommonLibrary.network.client;

import CommonLibrary.Serialization.FramedPayload;

public interface ResponseSink<ResponseType extends FramedPayload> {
    void accept(ResponseType response);
}
