/*
 * Owns one TCP client connection and its single-thread event loop group. connect bootstraps the
 * channel with the given encoder and decoder and returns a client only on success. On every other
 * path it returns null and shuts the group down. send queues writes with a listener that closes
 * the channel on failure, and flushAndAwait waits for queued writes to be flushed. close runs
 * once: the first caller closes the channel and stops the group, and later callers wait on a latch
 * and get the same failure, if any.
 */
package CommonLibrary.network.client;

import CommonLibrary.Serialization.FramedPayload;
import CommonLibrary.network.ServerAddress;
import CommonLibrary.logging.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.net.ConnectException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NettyClient implements AutoCloseable {

    private static final long SHUTDOWN_TIMEOUT_SECONDS = 15;
    private static final int WORKER_THREADS = 1;

    private final EventLoopGroup workerGroup;
    private final Channel channel;
    /**
     * closed picks the one thread that performs the shutdown; closedLatch releases the others once
     * it ends, and closeFailure holds its outcome for all callers.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CountDownLatch closedLatch = new CountDownLatch(1);
    private volatile RuntimeException closeFailure;

    protected final ClientHandler handler;
    protected final ResponseSink<?> responseSink;
    protected final Logger logger;

    private NettyClient(EventLoopGroup workerGroup, Channel channel, ClientHandler handler,
                        ResponseSink<?> responseSink, Logger logger) {
        this.workerGroup = workerGroup;
        this.channel = channel;
        this.handler = handler;
        this.responseSink = responseSink;
        this.logger = logger;
    }

    public static NettyClient connect(ServerAddress serverAddress,
                                      MessageToByteEncoder<? extends FramedPayload> encoder,
                                      ByteToMessageDecoder decoder,
                                      Logger logger,
                                      ResponseSink<?> responseSink,
                                      ClosingCallback closingCallback,
                                      Duration connectTimeout) {
        return connect(serverAddress, encoder, decoder, logger, responseSink, closingCallback, connectTimeout, null);
    }

    public static NettyClient connect(ServerAddress serverAddress,
                                      MessageToByteEncoder<? extends FramedPayload> encoder,
                                      ByteToMessageDecoder decoder,
                                      Logger logger,
                                      ResponseSink<?> responseSink,
                                      ClosingCallback closingCallback,
                                      Duration connectTimeout,
                                      String clientName) {
        var handler = new ClientHandler(responseSink, closingCallback, logger, clientName);
        var initializer = new ClientInitializer(encoder, decoder, handler);
        // The same millisecond value sets the connect timeout option and bounds the wait below.
        var timeoutMillis = (int) connectTimeout.toMillis();
        EventLoopGroup workerGroup = new MultiThreadIoEventLoopGroup(
                WORKER_THREADS,
                NioIoHandler.newFactory());
        // Flips to true only once a client object owns the group; until then the finally block
        // shuts the group down.
        var connected = false;

        try {
            var bootstrap = new Bootstrap()
                    .group(workerGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeoutMillis)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_RCVBUF, 4 * 1024 * 1024)
                    .handler(initializer);

            ChannelFuture future = bootstrap.connect(serverAddress.getHost(), serverAddress.getPort());

            // A false result means the attempt had not finished within the timeout; null is
            // returned and the finally block stops the group.
            if (!future.await(timeoutMillis)) {
                return null;
            }

            if (future.isSuccess()) {
                Channel channel = future.channel();
                var client = new NettyClient(workerGroup, channel, handler, responseSink, logger);
                connected = true;
                return client;
            }

            Throwable cause = future.cause();
            // A ConnectException, such as a refused connection, returns null without a stack
            // trace; other causes are logged in full.
            if (!(cause instanceof ConnectException)) {
                logger.logThrowable(cause);
            }
            return null;

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            logger.logThrowable(e);
            return null;
        } finally {
            if (!connected) {
                reportShutdownFailure(workerGroup, logger);
            }
        }
    }

    public boolean send(FramedPayload payload) {
        // false means the payload was not queued. true means only that it was queued; a later
        // write failure goes to the listener, which closes the channel.
        if (channel == null || !channel.isActive()) {
            String requestName = payload == null ? "null" : payload.getClass().getSimpleName();
            logger.log("postRequest dropped — channel inactive. request=" + requestName);
            return false;
        }
        ChannelFutureListener failUnlessClosing = handler.getCloseListener();
        channel.writeAndFlush(payload).addListener(failUnlessClosing);
        return true;
    }

    public boolean isActive() {
        return channel != null && channel.isActive();
    }

    // The no-op task runs on the event loop after the queued flush, so its completion marks the flush as handled.
    public boolean flushAndAwait(long timeoutMillis) {
        if (channel == null || !channel.isActive()) {
            return true;
        }
        channel.flush();
        try {
            // Returns false when the marker task does not finish in time or the wait is
            // interrupted; an interrupt also restores the flag.
            return channel.eventLoop().submit(NettyClient::noop).await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void noop() {
    }

    @Override
    public void close() {
        // Closing here would block the event loop on futures it must complete itself, so an
        // unfinished close is refused; an already finished one just rethrows its failure.
        if (channel != null && channel.eventLoop().inEventLoop()) {
            if (closedLatch.getCount() == 0) {
                rethrowCloseFailure();
                return;
            }
            throw new IllegalStateException("NettyClient.close() must be called outside its channel event loop");
        }

        // A losing caller blocks until the winner counts down the latch, then sees the same
        // failure, if any.
        if (!closed.compareAndSet(false, true)) {
            awaitClosed();
            rethrowCloseFailure();
            return;
        }

        // Clears the interrupt flag for the shutdown steps and remembers it; the finally block
        // restores it, also when an interrupt arrived in the meantime.
        var interrupted = Thread.interrupted();
        RuntimeException failure = null;
        try {
            try {
                // Marked before closing, so channelInactive logs a requested close rather than a
                // lost connection.
                handler.markClosing();
            } catch (Throwable throwable) {
                failure = wrapCloseFailure(null, "shutting down the client handler", throwable);
            }

            try {
                if (channel != null) {
                    var future = channel.close();
                    future.awaitUninterruptibly();
                    if (!future.isSuccess()) {
                        failure = wrapCloseFailure(failure, "closing the channel", future.cause());
                    }
                }
            } catch (Throwable throwable) {
                failure = wrapCloseFailure(failure, "closing the channel", throwable);
            }

            // Each step runs even after an earlier one failed; the first failure stays primary and
            // later ones are attached as suppressed exceptions.
            failure = mergeFailures(failure, shutdownWorkers(workerGroup));

            if (failure != null) {
                try {
                    logger.logWithCause("Unable to close Netty client cleanly", failure);
                } catch (Throwable throwable) {
                    failure = wrapCloseFailure(failure, "publishing the close failure", throwable);
                }
            }
        } finally {
            // closeFailure is set before the latch is counted down, so waiting callers read the
            // final outcome.
            closeFailure = failure;
            if (Thread.interrupted()) {
                interrupted = true;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            closedLatch.countDown();
        }

        rethrowCloseFailure();
    }

    private void awaitClosed() {
        var interrupted = Thread.interrupted();
        try {
            while (true) {
                try {
                    closedLatch.await();
                    return;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void rethrowCloseFailure() {
        RuntimeException failure = closeFailure;
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Wraps the cause in an IllegalStateException that names the step. With an earlier failure,
     * the new one is added to it as suppressed and the earlier one is returned: a channel close
     * failure A followed by a worker failure B yields A with B suppressed.
     */
    private static RuntimeException wrapCloseFailure(
            RuntimeException failure, String operation, Throwable throwable) {
        var next = new IllegalStateException("Netty client close failed while " + operation, throwable);
        if (failure == null) {
            return next;
        }
        failure.addSuppressed(next);
        return failure;
    }

    /**
     * Returns whichever is non-null, or primary with secondary suppressed when both are set.
     */
    private static RuntimeException mergeFailures(RuntimeException primary, RuntimeException secondary) {
        if (secondary == null) {
            return primary;
        }
        if (primary == null) {
            return secondary;
        }
        primary.addSuppressed(secondary);
        return primary;
    }

    /**
     * Shutdown uses no quiet period and a 15 second timeout and waits without interruption. It
     * returns any failure rather than throwing it, including a group that reports success but is
     * not yet terminated.
     */
    private static RuntimeException shutdownWorkers(EventLoopGroup workerGroup) {
        RuntimeException failure = null;
        try {
            var shutdown = workerGroup.shutdownGracefully(
                    0, SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            shutdown.awaitUninterruptibly();
            if (!shutdown.isSuccess()) {
                failure = wrapCloseFailure(null, "terminating the worker group", shutdown.cause());
            }
            if (!workerGroup.isTerminated()) {
                failure = wrapCloseFailure(
                        failure,
                        "verifying worker-group termination",
                        new IllegalStateException("Worker termination future completed before the event-loop group terminated"));
            }
        } catch (Throwable throwable) {
            failure = wrapCloseFailure(failure, "terminating the worker group", throwable);
        }
        return failure;
    }

    /**
     * Used after a failed connect; logging errors are ignored so connect can still return null.
     */
    private static void reportShutdownFailure(EventLoopGroup workerGroup, Logger logger) {
        RuntimeException failure = shutdownWorkers(workerGroup);
        if (failure == null) {
            return;
        }
        try {
            logger.logWithCause("Unable to terminate Netty client worker after connection failure", failure);
        } catch (Throwable ignored) {
        }
    }
}
