/*
 * Walks a directory tree for Files.walkFileTree, pruning directories the filter matches and
 * submitting a FileHashTask for each regular file to the executor, so hashing runs alongside the
 * walk. The raw SimpleFileVisitor overrides cast their Object arguments to Path and delegate to
 * the typed methods. Tasks read progress, hashes, totalBytes, root and owner straight from the
 * package-private fields, so the map passed in must accept writes from several threads at once.
 */
package CommonLibrary.FileHandling;

import CommonLibrary.progress.ProgressListener;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Visitor that schedules hashing tasks for regular files and collects
 * relative-path -> hash results into the provided map.
 */
@SuppressWarnings("rawtypes")
class HashingFileVisitor extends SimpleFileVisitor {
	
	private final ExecutorService executor;
	final ProgressListener progress;
	final Map<String, Long> hashes;
	private final AtomicLong bytesDone;
	final long totalBytes;
	final Path root;
	private final Predicate<Path> filter;
	final DirectoryHasher owner;
	
	public HashingFileVisitor(DirectoryHasher owner, ExecutorService executor, ProgressListener progress, Map hashes, AtomicLong bytesDone, Path root, long totalBytes, Predicate filter) {
		this.owner = owner;
		this.executor = executor;
		this.progress = progress;
		this.hashes = hashes;
		this.bytesDone = bytesDone;
		this.root = root;
		this.totalBytes = totalBytes;
		this.filter = filter;
	}
	
	public FileVisitResult skipExcludedDirectory(Path dir, BasicFileAttributes attrs) {
		// Always descend into the root directory itself.
		if (dir.equals(root)) return FileVisitResult.CONTINUE;
		Path relative = root.relativize(dir);
		// The filter sees paths relative to root, so root/Content is tested as Content;
		// SKIP_SUBTREE drops that directory and everything under it, so no task is made for its
		// files.
		if (filter.test(relative)) return FileVisitResult.SKIP_SUBTREE;
		return FileVisitResult.CONTINUE;
	}
	
	public FileVisitResult visitRegularFile(Path file, BasicFileAttributes attrs)
		{
		if (attrs.isRegularFile()) {
			executor.submit(new FileHashTask(this, file, bytesDone));
		}
		return FileVisitResult.CONTINUE;
	}
	
	@Override
	public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
		return visitRegularFile((Path) file, attrs);
	}
	
	@Override
	public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) {
		return skipExcludedDirectory((Path) dir, attrs);
	}
}
