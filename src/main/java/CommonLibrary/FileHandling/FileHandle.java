/*
 * Reads big-endian primitives and byte ranges at absolute file positions through a FileChannel
 * held in a ChannelEntry that a ChannelCache lends out. Each read first checks that the handle is
 * not released, then repeats positional reads until the requested count is filled. If the file
 * ends first, it throws an EOFException that is wrapped in a CommonException. When the held
 * channel is found closed, a channel is fetched from the cache through channelOf. release,
 * releaseHandle and close all return the entry to the cache only once, after which every read
 * throws.
 */
package CommonLibrary.FileHandling;

import CommonLibrary.Exceptions.CommonException;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

public class FileHandle implements AutoCloseable
{

	private final ChannelCache channelPool;
	private final Path path;
	private final ChannelEntry holder;
	private boolean closed = false;

	protected FileHandle(ChannelCache channelPool, Path path, ChannelEntry holder)
	{
		this.channelPool = channelPool;
		this.path = path;
		this.holder = holder;
	}

	/**
	 * A positional read may return fewer bytes than asked, so the loop resumes at position +
	 * offset until all eight are filled.
	 */
	public long readLong(long position){
		ensureOpen();
		try
		{
			byte[] bytes = new byte[8];
			int offset = 0;
			while (offset < bytes.length)
			{
				int bytesRead = readChannel(ByteBuffer.wrap(bytes, offset, bytes.length - offset), position + offset);
				if (bytesRead == -1)
					throw new EOFException("Unexpected end of file at position " + position);
				offset += bytesRead;
			}
			// For bytes 01 02 03 04 05 06 07 08 this gives 0x0102030405060708; the first byte
			// needs no mask because the shift by 56 pushes its sign-extended bits out, while the
			// others are masked to stop sign extension.
			return (long) bytes[0] << 56 |
					(long) (bytes[1] & 0xFF) << 48 |
					(long) (bytes[2] & 0xFF) << 40 |
					(long) (bytes[3] & 0xFF) << 32 |
					(long) (bytes[4] & 0xFF) << 24 |
					(long) (bytes[5] & 0xFF) << 16 |
					(long) (bytes[6] & 0xFF) << 8 |
					bytes[7] & 0xFF;
		} catch (IOException e)
		{
			throw new CommonException("Unable to read long from file: " + path, e);
		}
	}

	public int readInt(long position){
		ensureOpen();
		try
		{
			byte[] dst = new byte[4];
			int offset = 0;
			while (offset < dst.length)
			{
				int bytesRead = readChannel(ByteBuffer.wrap(dst, offset, dst.length - offset), position + offset);
				if (bytesRead == -1)
					throw new EOFException("Unexpected end of file at position " + position);
				offset += bytesRead;
			}
			return (dst[0] & 0xFF) << 24 |
					(dst[1] & 0xFF) << 16 |
					(dst[2] & 0xFF) << 8 |
					dst[3] & 0xFF;
		} catch (IOException e)
		{
			throw new CommonException("Unable to read int from file: " + path, e);
		}
	}

	public short readShort(long position){
		ensureOpen();
		try
		{
			byte[] dst = new byte[2];
			int offset = 0;
			while (offset < dst.length)
			{
				int bytesRead = readChannel(ByteBuffer.wrap(dst, offset, dst.length - offset), position + offset);
				if (bytesRead == -1)
					throw new EOFException("Unexpected end of file at position " + position);
				offset += bytesRead;
			}
			// The cast keeps the low 16 bits, so bytes FF FE give -2.
			return (short) ((dst[0] & 0xFF) << 8 |
					dst[1] & 0xFF);
		} catch (IOException e)
		{
			throw new CommonException("Unable to read short from file: " + path, e);
		}
	}
	public byte readByte(long position){
		ensureOpen();
		try
		{
			byte[] dst = new byte[1];
			int bytesRead = readChannel(ByteBuffer.wrap(dst), position);
			if (bytesRead == -1)
				throw new EOFException("Unexpected end of file at position " + position);
			return dst[0];
		} catch (IOException e)
		{
			throw new CommonException("Unable to read byte from file: " + path, e);
		}
	}

	/**
	 * A negative count fails at allocation with NegativeArraySizeException, and zero fails in the
	 * overload below.
	 */
	public byte[] readBytes(int bytesToRead, long position)
	{
		byte[] dst = new byte[bytesToRead];
		readBytes(dst, 0, bytesToRead, position);
		return dst;
	}

	public void readBytes(byte[] destination, int offset, int bytesToRead, long position)
	{
		ensureOpen();
		// The caller must make offset + bytesToRead fit in destination, otherwise ByteBuffer.wrap
		// throws IndexOutOfBoundsException.
		if (bytesToRead <= 0)
			throw new IllegalArgumentException("bytesToRead must be positive: " + bytesToRead);

		try
		{
			int totalRead = 0;
			while (totalRead < bytesToRead)
			{
				int bytesRead = readChannel(ByteBuffer.wrap(destination, offset + totalRead, bytesToRead - totalRead),
						position + totalRead);
				if (bytesRead == -1)
					throw new EOFException("Unexpected end of file at position " + position);
				totalRead += bytesRead;
			}
		} catch (IOException e)
		{
			throw new CommonException("Unable to read from file: " + path, e);
		}
	}

	/**
	 * Returns the shared channel itself, replaced through the cache if the held one is closed; an
	 * IOException becomes a CommonException.
	 */
	public FileChannel getChannel(){
		ensureOpen();
		try
		{
			return openChannel();
		}catch (IOException e)
		{
			throw new CommonException("Unable to acquire file channel: " + path, e);
		}
	}

	/**
	 * holder.channel is read on each call, so a channel closed elsewhere is noticed and replaced
	 * through channelOf.
	 */
	private FileChannel openChannel() throws IOException {
		FileChannel ch = holder.channel;
		if (!ch.isOpen())
		{
			ch = channelPool.channelOf(holder);
		}
		return ch;
	}

	private int readChannel(ByteBuffer buffer, long position) throws IOException {
		FileChannel ch = openChannel();
		// The start position is saved because a failed read may have advanced the buffer, and the
		// retry must fill the same region.
		int start = buffer.position();
		try
		{
			return ch.read(buffer, position);
		}catch (ClosedChannelException ex)
		{
			// a channel closed by another reader is reopened once; an interrupt is passed on
			// Interrupts are rethrown, and any other close is retried only once.
			if(ex instanceof ClosedByInterruptException || Thread.currentThread().isInterrupted())
				throw ex;
			buffer.position(start);
			// A second ClosedChannelException propagates as an IOException, which the read methods
			// wrap in a CommonException.
			return openChannel().read(buffer, position);
		}
	}

	public void releaseHandle()
	{
		release();
	}

	/**
	 * The closed flag ensures the entry is handed back to the cache only once.
	 */
	public void release(){
		if(!closed)
		{
			channelPool.release(holder);
			closed = true;
		}
	}

	/**
	 * Allows use in try-with-resources, so the entry goes back to the cache when the block ends.
	 */
	@Override
	public void close()
	{
		release();
	}

	public Path getPath()
	{
		return path;
	}

	private void ensureOpen(){
		if(closed)
			throw new  CommonException("Attempting to use released FileHandle");
	}

}
