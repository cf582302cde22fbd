/*
 * Runs NettyClient against a blocking ServerSocket on loopback, using a test-only framing for
 * length-prefixed text. Text writes its UTF-8 bytes and reports their count, Encoder hands it to
 * PayloadCodec.writeLengthPrefixed, and Decoder waits for a whole frame before it emits a Text.
 * The test covers a request and reply followed by a close from the server, then a close from the
 * client, then a failed connect.
 */
package CommonLibrary.network.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import CommonLibrary.Serialization.FramedPayload;
import CommonLibrary.Serialization.PayloadCodec;
import CommonLibrary.logging.FileLogger;
import CommonLibrary.network.ServerAddress;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import org.junit.jupiter.api.Test;

class NettyClientTest {

    /** A text message; on the wire [int length][UTF-8 bytes]. */
    record Text(String value) implements FramedPayload {
        /**
         * Writes only the body; the server reads a 4-byte length first, so the prefix has to come
         * from the encoder.
         */
        public void writeTo(ByteBuf buffer) {
            buffer.writeCharSequence(value, StandardCharsets.UTF_8);
        }

        /**
         * Counts encoded bytes, not chars: "é" is one char but two UTF-8 bytes.
         */
        public int encodedSize() {
            return value.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    static class Encoder extends MessageToByteEncoder<Text> {
        protected void encode(ChannelHandlerContext ctx, Text msg, ByteBuf out) {
            PayloadCodec.writeLengthPrefixed(ctx.alloc(), out, msg, "request");
        }
    }

    static class Decoder extends ByteToMessageDecoder {
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // getInt peeks without moving readerIndex, so an incomplete frame stays buffered for
            // the next call; with a length of 5 and only 3 body bytes, readable is 7, which is
            // less than 9, and nothing is emitted.
            if (in.readableBytes() >= 4 && in.readableBytes() >= 4 + in.getInt(in.readerIndex())) {
                out.add(new Text(in.readCharSequence(in.readInt(), StandardCharsets.UTF_8).toString()));
            }
        }
    }

    /** Stand-in server on loopback: answers each frame with its text upper-cased, then closes. */
    private static ServerSocket startServer(int answers) throws Exception {
        // Port 0 asks for a free port, and a backlog of 1 is enough for the single connection each
        // server takes.
        var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            // try-with-resources closes both the socket and the listening server, so each server
            // serves exactly one connection and then ends it.
            try (server; Socket socket = server.accept()) {
                var in = new DataInputStream(socket.getInputStream());
                var out = new DataOutputStream(socket.getOutputStream());
                for (int i = 0; i < answers; i++) {
                    byte[] body = in.readNBytes(in.readInt());
                    byte[] reply = new String(body, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
                    out.writeInt(reply.length);
                    out.write(reply);
                }
                // With no answers to give, the thread blocks on read until the client closes,
                // which keeps the connection open for the isActive check.
                if (answers == 0) {
                    in.read();
                }
            } catch (Exception ignored) {
            }
        });
        return server;
    }

    private static NettyClient connect(ServerSocket server, ArrayBlockingQueue<Text> replies, CountDownLatch closed) {
        // Replies land in the queue from the client's side, and the closed callback counts down
        // the latch so the test can wait for the connection to end.
        ResponseSink<Text> sink = replies::add;
        return NettyClient.connect(new ServerAddress("127.0.0.1", server.getLocalPort()), new Encoder(), new Decoder(),
                new FileLogger(), sink, closed::countDown, Duration.ofSeconds(5));
    }

    @Test
    void sendsAndReceivesThenCloses() throws Exception {
        var replies = new ArrayBlockingQueue<Text>(4);
        var closed = new CountDownLatch(1);
        var server = startServer(1);
        try (var client = connect(server, replies, closed)) {
            assertTrue(client.send(new Text("hello")));
            assertEquals(new Text("HELLO"), replies.poll(5, TimeUnit.SECONDS));
            // The server closes after one answer.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        }

        var closedByClient = new CountDownLatch(1);
        // A server that never answers, so only the client's own close can end this connection.
        var client = connect(startServer(0), replies, closedByClient);
        assertTrue(client.isActive());
        client.close();
        assertTrue(closedByClient.await(5, TimeUnit.SECONDS));
        assertFalse(client.isActive());

        // Binding and then closing frees a port with nothing listening, so connect is expected to
        // return null rather than throw.
        var unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        unused.close();
        assertNull(connect(unused, replies, closed));
    }
}
