/*
 * Compresses pages with zstd at level 8 and can append the page's CRC32 as an 8-byte little-endian
 * trailer, then margin bytes. It uses the same trailer layout and call paths as DeflateCompressor:
 * either the caller's work buffer or a 1,000,000-byte internal buffer. One compression context,
 * one decompression context and one CRC32 are reused across calls. Every method rewraps any
 * exception, whether from the library or from its own checks, as a CompressionException.
 */
package CommonLibrary.bitmap;

import static java.lang.System.arraycopy;

import CommonLibrary.Exceptions.CompressionException;
import CommonLibrary.Functions.BitUtils;

import com.github.luben.zstd.ZstdCompressCtx;
import com.github.luben.zstd.ZstdDecompressCtx;

import java.util.zip.CRC32;

public class ZstdCompressor implements Compressor, AutoCloseable {
  private final static int BUFFER_SIZE = 1_000_000;
  private final static int CHECKSUM_BYTES = 8;
  private final static int COMPRESSION_LEVEL = 8;

  private final byte[] buffer = new byte[BUFFER_SIZE];
  private final CRC32 checksum = new CRC32();
  private final ZstdCompressCtx compressor = new ZstdCompressCtx();
  private final ZstdDecompressCtx decompressor;

  public ZstdCompressor() {
    compressor.setLevel(COMPRESSION_LEVEL);
    decompressor = new ZstdDecompressCtx();
  }

  @Override
  public byte[] compressInto(byte[] pageBuffer, int len, byte[] workBuffer, boolean includeChecksum, int margin) {
    try {
      // Writes into the whole work buffer and returns the compressed length; an output that does
      // not fit makes the library throw, and that is rewrapped below.
      var compressedSize = compressor.compressByteArray(workBuffer, 0, workBuffer.length, pageBuffer, 0, len);

      if (includeChecksum) {
        checksum.reset();
        checksum.update(pageBuffer, 0, len);
        var chk = checksum.getValue();
        // If the trailer runs past the end of workBuffer, the array store throws and the catch
        // below reports it as a compression error.
        for (int i = compressedSize; i < compressedSize + CHECKSUM_BYTES; i++) {
          workBuffer[i] = (byte) (chk & 0xFF);
          chk >>= 8;
        }
        compressedSize += CHECKSUM_BYTES;
      }
      var target = new byte[compressedSize + margin];
      // Margin bytes are copied from whatever workBuffer holds past the trailer.
      arraycopy(workBuffer, 0, target, 0, compressedSize + margin);

      return target;
    }
    catch (Exception e) {
      var msg = "Compression error: " + e.getMessage();
      throw new CompressionException(msg);
    }
  }

  @Override
  public byte[] compress(byte[] pageBuffer, int len, boolean includeChecksum, int margin) {
    try {
      var compressedSize = compressor.compressByteArray(buffer, 0, buffer.length, pageBuffer, 0, len);

      if (includeChecksum) {
        checksum.reset();
        checksum.update(pageBuffer, 0, len);
        var chk = checksum.getValue();
        for (int i = 0; i < CHECKSUM_BYTES; i++) {
          buffer[compressedSize++] = (byte) (chk & 0xFF);
          chk >>= 8;
        }
      }
      var target = new byte[compressedSize + margin];
      arraycopy(buffer, 0, target, 0, compressedSize + margin);

      return target;
    }
    catch (Exception e) {
      var msg = "Compression error: " + e.getMessage();
      throw new CompressionException(msg);
    }
  }

  @Override
  public byte[] decompress(byte[] input, boolean includeChecksum, int margin) {
    try {
      var inputLen = input.length;
      if (includeChecksum) {
        inputLen -= CHECKSUM_BYTES;
      }
      if (margin > 0)
        inputLen -= margin;

      // For example, a 200-byte input with checksum and margin 2 decompresses the first 190 bytes,
      // with the CRC read at offsets 190 to 197.
      final var decompressedSize = decompressor.decompressByteArray(buffer, 0, buffer.length, input, 0, inputLen);
      final var output = new byte[decompressedSize];
      arraycopy(buffer, 0, output, 0, decompressedSize);

      if (includeChecksum) {
        checksum.reset();
        checksum.update(output, 0, decompressedSize);
        final long sum = checksum.getValue();
        final long fileValue = BitUtils.readLittleEndianLong(input, input.length - (CHECKSUM_BYTES + margin), CHECKSUM_BYTES);
        if (sum != fileValue) {
          // This exception is itself caught below, so callers see the message "unable to
          // decompress: checksum error".
          throw new CompressionException("checksum error");
        }
      }

      return output;
    }
    catch (Exception e) {
      var msg = "unable to decompress: " + e.getMessage();
      throw new CompressionException(msg);
    }
  }

  @Override
  public void decompressInto(PageBuffer pb, boolean includeChecksum, int margin) {
    try {
      var inputLen = pb.capacity;
      if (includeChecksum) {
        inputLen -= CHECKSUM_BYTES;
      }
      if (margin > 0)
        inputLen -= margin;

      // Decodes primary's first inputLen bytes straight into active, bounded by active's length,
      // and stores the decoded length in size; primary and active are not swapped.
      pb.size = decompressor.decompressByteArray(pb.active, 0, pb.active.length, pb.primary, 0, inputLen);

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
    catch (Exception e) {
      var msg = "unable to decompres: " + e.getMessage();
      throw new CompressionException(msg);
    }
  }

  @Override
  public void close() {
    // Frees both native contexts; the instance cannot be used afterwards.
    compressor.close();
    decompressor.close();
  }
}
