package CommonLibrary.image;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Lets decodeImage close its cache stream while the caller's stream stays open.
 */
final class NonClosingInputStream extends FilterInputStream {
	NonClosingInputStream(InputStream source) {
		super(source);
	}

	@Override
	public void close() {
		// The caller owns the underlying stream; closing it is left to the caller.
	}
}
