/*
 * Appends the encoder, decoder and client handler, in that order, to each new socket channel's
 * pipeline; writes pass through the encoder, while inbound bytes go through the decoder and then
 * reach the handler.
 */
package CommonLibrary.network.client;

import CommonLibrary.Serialization.FramedPayload;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

public class ClientInitializer extends ChannelInitializer<SocketChannel> {
    final MessageToByteEncoder<? extends FramedPayload> encoder;
    final ByteToMessageDecoder decoder;
    final ClientHandler handler;

    public ClientInitializer(MessageToByteEncoder<? extends FramedPayload> encoder,
                             ByteToMessageDecoder decoder,
                             ClientHandler handler) {
        this.encoder = encoder;
        this.decoder = decoder;
        this.handler = handler;
    }

    public void initPipeline(SocketChannel ch) {
        // The same three instances are installed on every channel this initializer sets up.
        ch.pipeline().addLast(this.encoder, this.decoder, this.handler);
    }

    @Override
    public void initChannel(SocketChannel ch) {
        this.initPipeline(ch);
    }
}
