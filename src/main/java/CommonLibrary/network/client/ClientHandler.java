/*
 * Last inbound handler of a client pipeline. It logs connection events, passes each decoded
 * message to the response sink, and runs the closing callback when the channel goes inactive. The
 * closing flag is set through markClosing by NettyClient.close or by SendFailureListener after a
 * failed write. It decides whether the disconnect is logged as requested or as lost. Log lines go
 * under the client name as a tag when one is set.
 */
package CommonLibrary.network.client;

import CommonLibrary.Serialization.FramedPayload;
import CommonLibrary.logging.Logger;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.SocketException;

public class ClientHandler extends ChannelInboundHandlerAdapter {

    public static final String CONNECTED_MESSAGE = "Connected to server.";
    public static final String CLOSED_MESSAGE = "Closed the connection to the server.";
    public static final String CONNECTION_LOST_MESSAGE = "The server closed the connection, or it was lost.";
    public static final String SEND_FAILURE_MESSAGE = "A request could not be sent, so the client closes the connection: ";

    private final ClosingCallback closeHook;
    private final ResponseSink<?> responseSink;
    private final Logger logger;
    private final String clientName;
    /**
     * One listener per handler, shared by every send, so each failed write marks this handler as
     * closing.
     */
    private final ChannelFutureListener closeListener = new SendFailureListener(this);
    /**
     * Volatile because it is set from the closing thread or from a write listener and read on the
     * event loop in channelInactive.
     */
    private volatile boolean closing;

    public ClientHandler(ResponseSink<?> responseSink, ClosingCallback closingCallback, Logger logger) {
        this(responseSink, closingCallback, logger, null);
    }

    public ClientHandler(ResponseSink<?> responseSink, ClosingCallback closingCallback, Logger logger, String clientName) {
        this.responseSink = responseSink;
        this.closeHook = closingCallback;
        this.logger = logger;
        this.clientName = clientName;
    }

    private void logWithName(String level, String message) {
        if (clientName != null && !clientName.isEmpty()) {
            logger.logTagged(clientName, level, message);
        } else {
            logger.log(level + ": " + message);
        }
    }

    final void logMessage(String message) {
        if (clientName != null && !clientName.isEmpty()) {
            logger.logTagged(clientName, "connection", message);
        } else {
            logger.log(message);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        logMessage(CONNECTED_MESSAGE);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast assumes the decoder emits FramedPayload, and the raw ResponseSink cast lets the
        // wildcard sink accept it; only payloads whose isFramed is false are logged.
        var payload = (FramedPayload) msg;
        if (!payload.isFramed()) {
            logWithName("response", payload.toString());
        }

        ((ResponseSink) responseSink).accept(payload);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        var errorMsg = "Exception in pipeline: " + cause.getClass().getSimpleName() + " - " + cause.getMessage();
        logger.log(errorMsg);

        // Socket errors close the channel, which leads to channelInactive and the closing
        // callback; other errors are logged with their stack trace and the channel stays open.
        if (cause instanceof SocketException) {
            logger.log("Connection lost. Closing channel.");
            ctx.close();
        } else {
            logger.logThrowable(cause);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logMessage(closing ? CLOSED_MESSAGE : CONNECTION_LOST_MESSAGE);
        closeHook.onClosing();
        super.channelInactive(ctx);
    }

    public void markClosing() {
        closing = true;
    }

    public ChannelFutureListener getCloseListener() {
        return closeListener;
    }
}
