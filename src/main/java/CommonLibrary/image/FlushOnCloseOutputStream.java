/*
 * Filter stream whose close only flushes, leaving the wrapped stream open for its owner.
 */
package CommonLibrary.image;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class FlushOnCloseOutputStream extends FilterOutputStream {
	FlushOnCloseOutputStream(OutputStream downstream) {
		super(downstream);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
