package CommonLibrary.FileHandling;

import CommonLibrary.Serialization.MappedBuffer;
import CommonLibrary.Serialization.Serializer;
import CommonLibrary.Functions.SystemUtil;
import CommonLibrary.concurrency.NamedThreadFactory;
import CommonLibrary.progress.ConsoleProgressBar;
import CommonLibrary.progress.ProgressListener;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/**
 * Utility for computing fast, stable xxHash64 digests for files in a directory
 * tree.
 * 
 * Stores results in a binary hashes file where the names are relative to the
 * root of the directory where it was created.
 */
public class DirectoryHasher {
	private static final int bufferSize = 8192;
	/**
	 * Seed for every file hash. Changing it changes all stored hashes, so existing hash files
	 * would no longer match.
	 */
	private static final int hashSeed = 0;
	public static final Predicate<Path> contentFilter = DirectoryHasher::isUnderContent;
	
	private static final int threadCount = Runtime.getRuntime().availableProcessors();
	private static boolean isUnderContent(Path relative) {
		// Tests only the first element of a root-relative path. "Content" and "Content/x" match,
		// "Other/Content" does not.
		return relative.getNameCount() > 0 && relative.getName(0).toString().equals("Content");
	}
	private final XXHashFactory hashFactory;
	
	public DirectoryHasher() {
		hashFactory = XXHashFactory.safeInstance();
	}
	
	public void hashAndSave(Path folderPath, File destinationFile, ProgressListener progress) {
		saveHashes(destinationFile, hashDirectory(folderPath, progress));
	}
	
	public void saveHashes(File destinationFile, Object2LongOpenHashMap<String> hashes) {
		// The mapped region is sized to exactly the serialized map, so the whole map is written
		// through one mapping.
		int mapSize = Serializer.sizeOf(hashes);
		// Convert the File to a Path
		Path desiredPath = destinationFile.toPath();
		try (
				FileChannel channel = FileSystemHelper.openReadWriteChannel(desiredPath);
				MappedBuffer mappedBuffer = Serializer.mapRegion(channel, FileChannel.MapMode.READ_WRITE, 0, mapSize)
			) {
				Serializer.writeStringLongMap(hashes, mappedBuffer.getBuffer());
		} catch (IOException ex) { throw new RuntimeException(ex); }
	}
	
	public Object2LongOpenHashMap<String> loadHashes(File desiredFile) {
		Path desiredPath = desiredFile.toPath();
		try (
				FileChannel channel = FileSystemHelper.openReadChannel(desiredPath);
				MappedBuffer mappedBuffer = Serializer.mapFile(channel, FileChannel.MapMode.READ_ONLY);
			) {
				return Serializer.readStringLongMap(mappedBuffer.getBuffer());
			} catch (IOException ex) { throw new RuntimeException(ex); }
	}
	
	
	/**
	 * Recursively compute xxHash64 digests for all regular files under the provided
	 * directory. File paths in the returned map are relative to {@code directory}.
	 *
	 * @param directory      the directory to scan (must be a directory)
	 * @param progress       progress listener for byte-level updates
	 * @return map of relative-path -> xxhash64 value
	 * @throws RuntimeException on I/O error
	 */
	public Object2LongOpenHashMap<String> hashDirectory(Path directory, ProgressListener progress) {
		return hashDirectoryFiltered(directory, progress, DirectoryHasher::excludeNone);
	}
	
	private static boolean excludeNone(Path relative) {
		return false;
	}
	
	public Object2LongOpenHashMap<String> hashDirectoryFiltered(Path directory, ProgressListener progress, Predicate<Path> filter) {
		if (!Files.isDirectory(directory))
			throw new IllegalArgumentException("Provided path is not a directory: " + directory);
		// Concurrent because worker threads put results while the walk is still running.
		Map<String, Long> hashes = new ConcurrentHashMap<>();
		ExecutorService executor = Executors.newFixedThreadPool(
				threadCount,
				new NamedThreadFactory("FileHasher")
				);
		
		final long totalBytes;
		try {
			// Computed up front with the same filter, so the progress fraction has its denominator
			// before any hashing starts.
			totalBytes = totalHashedBytes(directory, filter);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		if (progress != null) progress.begin("Hashing files", true);
		AtomicLong bytesDone = new AtomicLong(0);
		
		try {
			Files.walkFileTree(directory, new HashingFileVisitor(this, executor, progress, hashes, bytesDone, directory, totalBytes, filter));
			// The walk has submitted every task. shutdown lets them finish and accepts no new
			// ones.
			executor.shutdown();
			if (!executor.awaitTermination(1, TimeUnit.DAYS)) {
				System.err.println("Timeout waiting for hashing threads to complete.");
			}
		} catch (InterruptedException | IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			// Only takes effect when the walk threw before shutdown, and it interrupts workers
			// that are still running.
			if (!executor.isShutdown()) executor.shutdownNow(); // Safety net
		}
		
		// Files whose hashing failed are absent from the result.
		return new Object2LongOpenHashMap<>(hashes);
	}
	
	/** Sum on-disk sizes for regular files under root that are not excluded. */
	private static long totalHashedBytes(Path root, Predicate<Path> filter) throws IOException {
		long total = 0;
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path relative = root.relativize(path);
				// The root itself appears in the walk as an empty relative path and is skipped
				// here.
				if (Files.isDirectory(path)) continue;
				if (Files.isRegularFile(path) && !isExcluded(relative, filter)) {
					total += Files.size(path);
				}
			}
		}
		return total;
	}
	
	/** True if any parent of the relative path is considered excluded. */
	private static boolean isExcluded(Path relative, Predicate<Path> filter) {
		// Starts at the parent, so the file's own name is never tested. For "Content/a/b.bin" it
		// tests "Content/a", then "Content".
		for (Path parent = relative.getParent(); parent != null; parent = parent.getParent()) {
			if (filter.test(parent)) return true;
		}
		return false;
	}
	
	
	
	/**
	 * Compute the xxHash64 value for a file by streaming its contents and
	 * reporting progress (bytes read) to the provided listener.
	 *
	 * @param filePath path to the file
	 * @param bytesDone running byte counter shared across hashing threads
	 * @param totalBytes total expected bytes (for progress reporting)
	 * @param progress progress listener
	 * @return computed xxhash64 value
	 */
	final long hashFile(Path filePath, AtomicLong bytesDone, long totalBytes, ProgressListener progress) throws IOException {
		long hash;
		try {
			File file = filePath.toFile();
			try (
					StreamingXXHash64 hasher = this.hashFactory.newStreamingHash64(hashSeed);
					FileInputStream fis = new FileInputStream(file);
					) {
				byte[] buffer = new byte[bufferSize];
				int read;
				while((read = fis.read(buffer)) != -1) {
					hasher.update(buffer, 0, read);
					// The counter is shared by all workers, so the fraction reported includes
					// bytes other threads have read.
					bytesDone.addAndGet(read);
					if (progress != null) progress.updateFraction(bytesDone.get(), totalBytes);
				}
				hash = hasher.getValue();
			}
		} catch (Throwable error) {
			// Rethrows the original exception unwrapped, so an IOException reaches the caller as
			// is.
			throw rethrow(error);
		}
		return hash;
	}
	
	public static void main(String[] args) {
		DirectoryHasher hasher = new DirectoryHasher();
		Path dataDirectory = defaultDataDirectory();
		
		FileSystemHelper.ensureDirectory(dataDirectory.resolve("MetaData"));
		// Hashes only the Program subtree without its Content folder. Keys are relative to
		// Program.
		hasher.saveHashes(
				FileSystemHelper.resolveAll(dataDirectory, "MetaData", "program.hashes").toFile(),
				hasher.hashDirectoryFiltered(dataDirectory.resolve("Program"), new ConsoleProgressBar(), DirectoryHasher.contentFilter)
				);
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
		throw (T) error;
	}
	
	private static Path defaultDataDirectory() {
		if (SystemUtil.isWindows()) return new File(
				"C:\\ApplicationAssistanceServer\\Data\\Applications\\Chess\\Versions\\0.0.10"
				).toPath();
		return Path.of(System.getProperty("user.home"), "ApplicationAssistanceServer", "Data", "Applications", "Chess", "Versions", "0.0.10");
	}
}
