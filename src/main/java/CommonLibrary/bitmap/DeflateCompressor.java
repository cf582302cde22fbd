/*
 * Compresses pages with raw deflate and can append the page's CRC32 as an 8-byte little-endian
 * trailer, followed by margin bytes. The compress paths write into either the caller's work buffer
 * or a 1,000,000-byte internal buffer, then copy the used part into an exact-size array. The
 * decompress paths strip margin and trailer to find the deflate stream's length. Each call resets
 * and reuses the same Deflater, Inflater, buffer and CRC32, so calls on one instance must not
 * overlap.
 */
package CommonLibrary.bitmap;

import static java.lang.System.arraycopy;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.Exceptions.CompressionException;
import CommonLibrary.Functions.BitUtils;

import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflateCompressor implements Compressor, AutoCloseable {
  private final static int BUFFER_SIZE = 1_000_000;
  private final static int CHECKSUM_BYTES = 8;

  private final Deflater deflater;
  private final Inflater inflater;
  private final byte[] buffer = new byte[BUFFER_SIZE];
  private final CRC32 checksum = new CRC32();

  public DeflateCompressor() {
    // Level 8 with nowrap true gives raw deflate with no zlib header or Adler-32 trailer; the
    // Inflater below is also raw, so the two formats match.
    deflater = new Deflater(8, true);
    inflater = new Inflater(true);
  }

  @Override
  public byte[] compressInto(byte[] pageBuffer, int len, byte[] workBuffer, boolean includeChecksum, int margin) {
    deflater.reset();
    deflater.setInput(pageBuffer, 0, len);
    deflater.finish();

    // One deflate call must complete the stream, since finish was already called; if workBuffer
    // fills first, the method fails rather than return a truncated stream.
    var workBufferIdx = deflater.deflate(workBuffer);
    if (!deflater.finished()) {
      throw new CommonException("pageBuffer to small to hold compressed data");
    }

    if (includeChecksum) {
      checksum.reset();
      checksum.update(pageBuffer, 0, len);
      var chk = checksum.getValue();
      // Writes the CRC low byte first; e.g. 0x1234ABCD becomes CD AB 34 12 followed by four zero
      // bytes, since CRC32 values fit in 32 bits.
      for (int i = workBufferIdx; i < workBufferIdx + CHECKSUM_BYTES; i++) {
        workBuffer[i] = (byte) (chk & 0xFF);
        chk >>= 8;
      }
      workBufferIdx += CHECKSUM_BYTES;
    }
    var target = new byte[workBufferIdx + margin];
    // The margin bytes are copied from whatever workBuffer holds after the payload.
    arraycopy(workBuffer, 0, target, 0, workBufferIdx + margin);

    return target;
  }

  @Override
  public byte[] compress(byte[] pageBuffer, int len, boolean includeChecksum, int margin) {
    deflater.reset();
    deflater.setInput(pageBuffer, 0, len);
    deflater.finish();

    int compressedIdx = 0;
    int bufferIdx = 0;
    while (!deflater.finished()) {
      int ret = deflater.deflate(buffer, bufferIdx, buffer.length - bufferIdx);
      // With finish already called, a zero return means the internal buffer has no room left for
      // output.
      if (ret == 0) {
        throw new CompressionException("Buffer too small for compressed data");
      }
      bufferIdx += ret;
      compressedIdx += ret;
    }

    if (includeChecksum) {
      checksum.reset();
      checksum.update(pageBuffer, 0, len);
      var chk = checksum.getValue();
      for (int i = 0; i < CHECKSUM_BYTES; i++) {
        buffer[compressedIdx++] = (byte) (chk & 0xFF);
        chk >>= 8;
      }
    }
    var target = new byte[compressedIdx + margin];
    arraycopy(buffer, 0, target, 0, compressedIdx + margin);

    return target;
  }

  @Override
  public byte[] decompress(byte[] input, boolean includeChecksum, int margin) {
    inflater.reset();
    var inputLen = input.length;
    if (includeChecksum) {
      inputLen -= CHECKSUM_BYTES;
    }
    // For example, a 120-byte input with checksum and margin 4 gives a 108-byte deflate stream,
    // with the CRC at offsets 108 to 115.
    if (margin > 0)
      inputLen -= margin;

    inflater.setInput(input, 0, inputLen);
    try {
      // A single inflate into the 1,000,000-byte buffer; output larger than that leaves the
      // inflater unfinished and is rejected below.
      int inflatedSize = inflater.inflate(buffer, 0, buffer.length);
      if (!inflater.finished()) {
        throw new CompressionException("Buffer too small for decompressed data");
      }
      final var output = new byte[inflatedSize];
      arraycopy(buffer, 0, output, 0, inflatedSize);

      if (includeChecksum) {
        checksum.reset();
        checksum.update(output, 0, inflatedSize);
        final long sum = checksum.getValue();
        final long fileValue = BitUtils.readLittleEndianLong(input, input.length - (CHECKSUM_BYTES + margin), CHECKSUM_BYTES);
        if (sum != fileValue) {
          throw new CompressionException("checksum error");
        }
      }

      return output;
    }
    catch (DataFormatException e) {
      throw new CompressionException("unable to decompress: " + e);
    }
  }

  @Override
  public void decompressInto(PageBuffer pb, boolean includeChecksum, int margin) {
    inflater.reset();
    // Reads the stored page from primary and inflates it into active, setting size; unlike
    // PassThroughCompressor it does not swap the arrays.
    var inputLen = pb.capacity;
    if (includeChecksum) {
      inputLen -= CHECKSUM_BYTES;
    }
    if (margin > 0)
      inputLen -= margin;

    inflater.setInput(pb.primary, 0, inputLen);
    try {
      pb.size = inflater.inflate(pb.active);
      if (!inflater.finished()) {
        throw new CommonException("pageBuffer to small to hold uncompressed data");
      }

      if (includeChecksum) {
        checksum.reset();
        checksum.update(pb.active, 0, pb.size);
        final long sum = checksum.getValue();
        final long fileValue = BitUtils.readLittleEndianLong(pb.primary, pb.capacity - (CHECKSUM_BYTES + margin), CHECKSUM_BYTES);
        if (sum != fileValue) {
          throw new CompressionException("checksum error ");
        }
      }
    }
    catch (DataFormatException e) {
      throw new CompressionException("unable to decompres: " + e);
    }

  }

  @Override
  public void close() {
    // Frees the native zlib state of both objects; the instance cannot be used after close.
    inflater.end();
    deflater.end();
  }
}
