/*
 * Listener added to each send. On a failed write it marks the handler as closing, logs the cause
 * and closes the channel, so channelInactive reports a requested close.
 */
package CommonLibrary.network.client;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

final class SendFailureListener implements ChannelFutureListener {
    final ClientHandler handler;

    SendFailureListener(ClientHandler handler) {
        this.handler = handler;
    }

    @Override
    public void operationComplete(ChannelFuture writeFuture) {
        if (writeFuture.isSuccess()) {
            return;
        }
        this.handler.markClosing();
        var message = ClientHandler.SEND_FAILURE_MESSAGE + String.valueOf(writeFuture.cause());
        this.handler.logMessage(message);
        writeFuture.channel().close();
    }
}
