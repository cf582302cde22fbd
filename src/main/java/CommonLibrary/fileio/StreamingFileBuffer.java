/*
 * Reads a file front to back through Netty's ByteBuf read API while holding only a window of it in
 * memory. open opens a FileChannel, wraps a direct Netty buffer and pre-fills it. Every read
 * method first calls ensureReadable, which compacts the wrapped buffer and appends file chunks
 * until the request fits, then delegates to the wrapped buffer. The write and indexed get methods
 * shown throw, and close releases the buffer and the channel together. A refill shifts buffered
 * bytes to index zero, so slices are copied and nioBuffer takes its index relative to the reader
 * position.
 */
package CommonLibrary.fileio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.WrappedByteBuf;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.SneakyThrows;

public final class StreamingFileBuffer extends WrappedByteBuf implements Closeable {
    private static final int DEFAULT_CHUNK_SIZE = 1024 * 1024;

    private final FileChannel channel;
    private final int chunkSize;
    /**
     * Reused staging buffer of exactly chunkSize bytes: each refill reads the file into it, then
     * copies its contents into the wrapped buffer.
     */
    private final ByteBuffer chunkBuffer;
    /**
     * Set once the channel reports end of file; after that ensureReadable stops reading and only
     * checks what is left.
     */
    private boolean endOfInput = false;
    /**
     * Counts bytes pulled from the file into the buffer, not bytes handed to callers, so it
     * usually runs ahead of what readers have consumed.
     */
    private long totalBytesRead = 0;

    private StreamingFileBuffer(ByteBuf initialBuf, FileChannel channel, int chunkSize) {
        super(initialBuf);
        this.channel = channel;
        this.chunkSize = chunkSize;
        this.chunkBuffer = ByteBuffer.allocateDirect(chunkSize).order(ByteOrder.BIG_ENDIAN);
    }

    public static StreamingFileBuffer open(Path filePath) {
        return open(filePath, DEFAULT_CHUNK_SIZE);
    }


    @SneakyThrows
    public static StreamingFileBuffer open(Path filePath, int chunkSize) {
        FileChannel channel = FileChannel.open(filePath, StandardOpenOption.READ);

        // The initial capacity is capped at 256 KiB; ensureWritable in the refill loop grows it to
        // fit a full chunk.
        ByteBuf buf = Unpooled.directBuffer(Math.min(chunkSize, 256 * 1024));

        StreamingFileBuffer streamingBuffer = new StreamingFileBuffer(buf, channel, chunkSize);
        // With zero needed, the loop runs while nothing is buffered, so the first chunk is loaded
        // before the buffer is returned. For an empty file the first read returns -1 and
        // endOfInput is set; no exception follows, because 0 is not below 0.
        streamingBuffer.ensureReadable(0);
        return streamingBuffer;
    }

    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    @Override
    public void close() throws IOException {
        // The channel is closed in finally, so the file handle is released even if releasing the
        // buffer throws.
        try {
            unwrap().release();
        } finally {
            channel.close();
        }
    }

    private ByteBuf buffer() {
        return unwrap();
    }

    // Pulls chunks from the file until more than the requested number of bytes is buffered or the
    // file ends, so isReadable stays true while the file has bytes left.
    private void ensureReadable(int bytesNeeded) {
        try {
            while (buffer().readableBytes() <= bytesNeeded && !endOfInput) {
                // Moves unread bytes to index zero and resets readerIndex to zero, so consumed
                // space is reused instead of the writer index growing with the file.
                buffer().discardReadBytes();

                // Guarantees room for a whole chunk, expanding capacity if needed, before the
                // staging buffer is filled.
                buffer().ensureWritable(chunkSize);


                // clear resets position and limit so up to chunkSize bytes can be read, and flip
                // afterwards exposes just the bytes read. Example: a 1.5 MiB file with the default
                // chunk size can yield reads of 1 MiB, then 0.5 MiB, then -1.
                chunkBuffer.clear();
                int bytesRead = channel.read(chunkBuffer);

                if (bytesRead < 0) {
                    endOfInput = true;
                    break;
                }

                totalBytesRead += bytesRead;
                chunkBuffer.flip();
                buffer().writeBytes(chunkBuffer);

            }

            // Reached only after the loop stops, so a shortfall here means the file ended first.
            // EOFException is an IOException, so the catch below rewraps it and callers see a
            // RuntimeException whose cause is the EOFException.
            if (buffer().readableBytes() < bytesNeeded) {
                String errorMsg = String.format(
                        "Not enough data to read %d bytes. " +
                                "Available: %d bytes, EOF reached: %s, " +
                                "Total bytes read from file: %d, " +
                                "Buffer readable bytes: %d",
                        bytesNeeded,
                        buffer().readableBytes(),
                        endOfInput,
                        totalBytesRead,
                        buffer().readableBytes()
                );
                System.err.println("StreamingFileByteBuf EOFException: " + errorMsg);
                throw new EOFException(errorMsg);
            }
        } catch (IOException e) {
            // Converts read and end-of-file failures to an unchecked exception, because the
            // overridden ByteBuf reads such as readInt declare no checked ones.
            throw new RuntimeException("IO error while reading from file. Total bytes read: " + totalBytesRead, e);
        }
    }

    /**
     * Each fixed-width read requests exactly its width from ensureReadable, then decodes from the
     * wrapped buffer in that buffer's byte order.
     */
    @Override
    public byte readByte() {
        ensureReadable(Byte.BYTES);
        return buffer().readByte();
    }

    @Override
    public short readShort() {
        ensureReadable(Short.BYTES);
        return buffer().readShort();
    }

    @Override
    public int readInt() {
        ensureReadable(Integer.BYTES);
        return buffer().readInt();
    }

    @Override
    public long readLong() {
        ensureReadable(Long.BYTES);
        return buffer().readLong();
    }

    @Override
    public short readUnsignedByte() {
        ensureReadable(Byte.BYTES);
        return buffer().readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() {
        ensureReadable(Short.BYTES);
        return buffer().readUnsignedShort();
    }

    @Override
    public long readUnsignedInt() {
        ensureReadable(Integer.BYTES);
        return buffer().readUnsignedInt();
    }

    @Override
    public float readFloat() {
        ensureReadable(Float.BYTES);
        return buffer().readFloat();
    }

    @Override
    public double readDouble() {
        ensureReadable(Double.BYTES);
        return buffer().readDouble();
    }


    @Override
    public ByteBuf readBytes(int length) {
        System.err.println("DEBUG: readBytes(int length=" + length + "), readable=" + buffer().readableBytes());
        ensureReadable(length);
        return buffer().readBytes(length);
    }

    @Override
    public ByteBuf readBytes(byte[] dst) {
        ensureReadable(dst.length);
        buffer().readBytes(dst);
        return this;
    }

    @Override
    public ByteBuf readBytes(byte[] dst, int dstIndex, int length) {
        ensureReadable(length);
        buffer().readBytes(dst, dstIndex, length);
        return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuffer dst) {
        ensureReadable(dst.remaining());
        buffer().readBytes(dst);
        return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst) {
        // Requests as many bytes as dst can still take, because the wrapped readBytes(ByteBuf)
        // fills dst up to its writable limit.
        ensureReadable(dst.writableBytes());
        buffer().readBytes(dst);
        return this;
    }


    @Override
    public ByteBuf readBytes(ByteBuf dst, int length) {
        ensureReadable(length);
        buffer().readBytes(dst, length);
        return this;
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) {
        ensureReadable(length);
        buffer().readBytes(dst, dstIndex, length);
        return this;
    }

    /**
     * Slices are copies, because pulling more of the file moves the bytes in the wrapped buffer.
     */
    @Override
    public ByteBuf readSlice(int length) {
        ensureReadable(length);
        return Unpooled.copiedBuffer(buffer().readSlice(length));
    }

    @Override
    public ByteBuf readRetainedSlice(int length) {
        // The copy is the caller's own, and releasing it once frees it.
        return readSlice(length);
    }

    @Override
    public ByteBuf skipBytes(int length) {
        ensureReadable(length);
        return buffer().skipBytes(length);
    }

    /**
     * The index counts from the current read position, which pulling more of the file may move.
     */
    @Override
    public ByteBuffer nioBuffer(int index, int length) {
        // The offset is taken before ensureReadable, because a refill calls discardReadBytes and
        // resets readerIndex to zero; adding the new readerIndex finds the same bytes again.
        // Example: readerIndex 100, index 110 and length 8 give offset 10 and request 18 bytes;
        // after a discard the view starts at index 10.
        int offset = index - buffer().readerIndex();
        ensureReadable(offset + length);
        return buffer().nioBuffer(buffer().readerIndex() + offset, length);
    }

    @Override
    public ByteBuf readBytes(OutputStream out, int length) throws IOException {
        // The full length is buffered before delegating; the channel variants return however many
        // bytes the target accepted.
        ensureReadable(length);
        buffer().readBytes(out, length);
        return this;
    }

    @Override
    public int readBytes(GatheringByteChannel out, int length) throws IOException {
        ensureReadable(length);
        return buffer().readBytes(out, length);
    }

    @Override
    public int readBytes(FileChannel out, long position, int length) throws IOException {
        ensureReadable(length);
        return buffer().readBytes(out, position, length);
    }


    /**
     * These write methods throw UnsupportedOperationException; file data enters the wrapped buffer
     * through ensureReadable instead.
     */
    @Override
    public ByteBuf writeByte(int value) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public ByteBuf writeShort(int value) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public ByteBuf writeInt(int value) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public ByteBuf writeLong(long value) {
        throw new UnsupportedOperationException("read-only");
    }

    public ByteBuf writeFloat(float value) {
        throw new UnsupportedOperationException("read-only");
    }

    public ByteBuf writeDouble(double value) {
        throw new UnsupportedOperationException("read-only");
    }

    public ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer src) {
        throw new UnsupportedOperationException("read-only");
    }

    public ByteBuf writeBytes(ByteBuf src, int length) {
        throw new UnsupportedOperationException("read-only");
    }


    /**
     * These absolute-index gets throw UnsupportedOperationException; positions in the wrapped
     * buffer move at each refill, which is why nioBuffer works relative to the reader index.
     */
    public byte getByte(int index) {
        throw new UnsupportedOperationException("random access not supported");
    }

    public short getShort(int index) {
        throw new UnsupportedOperationException("random access not supported");
    }

    public int getInt(int index) {
        throw new UnsupportedOperationException("random access not supported");
    }

    public long getLong(int index) {
        throw new UnsupportedOperationException("random access not supported");
    }


}
