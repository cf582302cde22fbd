/*
 * Hashes one file on an executor thread and stores the result in the visitor's shared map, keyed
 * by the file's path relative to the visitor's root.
 */
package CommonLibrary.FileHandling;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/** Runnable task which hashes a single file and records its xxhash64 value. */
class FileHashTask implements Runnable {
	
	private final Path file;
	private final AtomicLong bytesDone;
	final HashingFileVisitor visitor;
	
	public FileHashTask(HashingFileVisitor visitor, Path file, AtomicLong bytesDone) {
		this.visitor = visitor;
		this.file = file;
		this.bytesDone = bytesDone;
	}
	
	@Override
	public void run() {
		try {
			long hash = visitor.owner.hashFile(file, bytesDone, visitor.totalBytes, visitor.progress);
			
			Path absoluteFile = file.toAbsolutePath();
			// Both paths are made absolute so relativize compares like with like; root
			// data/Program and file data/Program/a/b.txt give a/b.txt.
			String relativePath = visitor.root.toAbsolutePath().relativize(absoluteFile).toString();
			visitor.hashes.put(relativePath, hash);
		} catch (IOException e) {
			System.err.println("Failed to hash file: " + file + " (" + e.getMessage() + ")");
		}
		
		if (visitor.progress != null) visitor.progress.updateFraction(bytesDone.get(), visitor.totalBytes);
	}
}
