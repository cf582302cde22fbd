/*
 * Stores pages unchanged: compress copies the page and appends margin zero bytes, ignoring
 * includeChecksum and the work buffer, and decompress removes the margin.
 */
package CommonLibrary.bitmap;

import static java.lang.System.arraycopy;

class PassThroughCompressor implements Compressor {
  @Override
  public byte[] compressInto(byte[] pageBuffer, int len, byte[] workBuffer, boolean includeChecksum, int margin) {
    var out = new byte[len + margin];
    // New arrays are zero-filled, so the margin tail is always zero.
    arraycopy(pageBuffer, 0, out, 0, len);
    return out;
  }

  @Override
  public byte[] compress(byte[] pageBuffer, int len, boolean includeChecksum, int margin) {
    var out = new byte[len + margin];
    arraycopy(pageBuffer, 0, out, 0, len);
    return out;
  }

  @Override
  public byte[] decompress(byte[] pageBuffer, boolean includeChecksum, int margin) {
    // Drops the margin bytes that compress appended.
    var out = new byte[pageBuffer.length - margin];
    arraycopy(pageBuffer, 0, out, 0, out.length);
    return out;
  }

  @Override
  public void decompressInto(PageBuffer pb, boolean includeChecksum, int margin) {
    // the stored page is used as is; only the margin is dropped
    pb.swap();
    // For example, a stored capacity of 100 with margin 4 leaves size 96 after the swap.
    pb.size -= margin;
  }

  @Override
  public void close() {

  }
}
