/*
 * Base for updates that replace one file, named by a relative targetPath, under an update
 * directory. The static helpers normalize that path, resolve it against a root while refusing
 * absolute paths, ".." names and symbolic links, and create missing parent directories. lockTarget
 * opens and exclusively locks the resolved file and stores the channel, lock and path in public
 * fields that subclasses' apply methods use. releaseResources closes them. isTargetCurrent
 * compares the SHA-256 of the locked file with the expected hash.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.Serialization.ReadablePayload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class FileUpdate implements ReadablePayload
{
	public Path targetPath;
	/**
	 * The absolute path of the locked file; it is null until lockTarget succeeds.
	 */
	public Path lockedPath;
	public FileOutputStream outputStream;
	public FileChannel channel;
	public FileLock lock;
	/**
	 * The expected SHA-256 of the file content after the update, as hex text.
	 */
	public String hash;

	@SuppressWarnings("unused") // Needed for serialization.
	public FileUpdate() {}

	public FileUpdate(final Path targetPath)
	{
		this.targetPath = targetPath;
	}

	public abstract void apply() throws IOException;

	/**
	 * Read failures return false rather than throwing; the comparison ignores case, matching
	 * isSha256Hex, which accepts both cases.
	 */
	public boolean isTargetCurrent() {
		String expectedHash = getHash();
		if (!isSha256Hex(expectedHash)) return false;
		File file = lockedPath.toFile();
		try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file)))
		{
			return expectedHash.equalsIgnoreCase(DigestUtils.sha256Hex(input));
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	public boolean isValidHash() {
		return hasWellFormedHash();
	}

	public boolean hasWellFormedHash() {
		return isSha256Hex(hash);
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Accepts exactly 64 characters from 0-9, a-f and A-F, the hex length of a 32-byte SHA-256
	 * digest; null or any other length gives false.
	 */
	public static boolean isSha256Hex(final String value) {
		if (value == null || value.length() != 64) return false;
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			final boolean isDigit = c >= '0' && c <= '9';
			final boolean isLowerHex = c >= 'a' && c <= 'f';
			final boolean isUpperHex = c >= 'A' && c <= 'F';
			if (!isDigit && !isLowerHex && !isUpperHex) return false;
		}
		return true;
	}

	/**
	 * Null, absolute and empty paths and any ".." name are rejected before normalizing, so
	 * normalize only drops "." names; a result that is empty or "." (for example "./.") is
	 * rejected as well.
	 */
	public static Path normalizeRelative(final Path relativePath) {
		if (relativePath == null || relativePath.isAbsolute() || relativePath.toString().isEmpty())
			return null;
		for (int i = 0; i < relativePath.getNameCount(); i++)
			if (relativePath.getName(i).toString().equals("..")) return null;
		Path normalized = relativePath.normalize();
		if (normalized.toString().isEmpty() || normalized.toString().equals(".")) return null;
		return normalized;
	}

	/**
	 * Every rejection returns null rather than throwing.
	 */
	public static Path resolveSafe(final Path rootDirectory, final Path relativePath) {
		if (rootDirectory == null) return null;
		Path normalized = normalizeRelative(relativePath);
		if (normalized == null) return null;
		Path updateRoot = rootDirectory.toAbsolutePath().normalize();
		Path resolved = updateRoot.resolve(normalized).normalize();
		// Lexical check that the joined path stays under the root.
		if (!resolved.startsWith(updateRoot)) return null;
		Path realRoot = null;
		try
		{
			// When the root does not exist, the real-path checks below are skipped and only the
			// symbolic-link test applies.
			if (Files.exists(updateRoot)) realRoot = updateRoot.toRealPath();
		}
		catch (IOException e)
		{
			return null;
		}
		Path current = updateRoot;
		for (int i = 0; i < normalized.getNameCount(); i++) {
			current = current.resolve(normalized.getName(i));
			// Each prefix is tested, for example root/a and then root/a/b for "a/b"; a link at any
			// level rejects the path, even if it points inside the root.
			if (Files.isSymbolicLink(current)) return null;
			if (realRoot == null || !Files.exists(current, LinkOption.NOFOLLOW_LINKS)) continue;
			try
			{
				// An existing component must also resolve, with links followed, under the root's
				// real path; missing components are skipped.
				if (!current.toRealPath().startsWith(realRoot)) {
					return null;
				}
			}
			catch (IOException e)
			{
				return null;
			}
		}
		return resolved;
	}

	/**
	 * Creates the root, then each missing parent one level at a time, checking each level before
	 * going deeper; the last name itself is not created.
	 */
	public static Path createSafePath(final Path rootDirectory, final Path relativePath)
		throws IOException
	{
		if (rootDirectory == null) return null;
		Path normalized = normalizeRelative(relativePath);
		if (normalized == null) return null;

		Path updateRoot = rootDirectory.toAbsolutePath().normalize();
		if (Files.exists(updateRoot, LinkOption.NOFOLLOW_LINKS)) {
			if (!Files.isDirectory(updateRoot)) {
				throw new IOException("Update root is not a directory: " + updateRoot);
			}
		} else {
			Files.createDirectories(updateRoot);
		}
		Path realRoot = updateRoot.toRealPath();

		Path current = updateRoot;
		Path parent = normalized.getParent();
		if (parent != null) {
			for (int i = 0; i < parent.getNameCount(); i++) {
				current = current.resolve(parent.getName(i));
				if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
					try
					{
						Files.createDirectory(current);
					}
					catch (FileAlreadyExistsException ignored)
					{
						// Created concurrently; validated below.
					}
				}
				// This is checked even for a directory created just now, because something else
				// may have been placed there instead.
				if (Files.isSymbolicLink(current) || !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
					throw new IOException("Refusing linked/non-directory update component: " + current);
				}
				if (!current.toRealPath().startsWith(realRoot)) {
					throw new IOException("Update component resolves outside accepted root: "
					                      + current);
				}
			}
		}
		// The full path, including the last name, then goes through the same checks as
		// resolveSafe.
		return resolveSafe(updateRoot, normalized);
	}

	/**
	 * Resolves the target inside the update directory, opens and locks it, and keeps the channel
	 * and lock only if the target still resolves to the same path after locking.
	 */
	public boolean lockTarget(final Path updateDirectory)
	{
		// Drops any earlier lock so the object never holds two channels.
		releaseResources();
		lockedPath = null;
		Path expectedPath = resolveSafe(updateDirectory, targetPath);
		if (expectedPath == null) return false;
		FileChannel candidateChannel = null;
		FileLock candidateLock = null;
		try
		{
			// CREATE turns a missing target into an empty file; NOFOLLOW_LINKS refuses to open a
			// link at the last name.
			candidateChannel = FileChannel.open(expectedPath,
			                                    StandardOpenOption.WRITE,
			                                    StandardOpenOption.CREATE,
			                                    StandardOpenOption.READ,
			                                    LinkOption.NOFOLLOW_LINKS);
			// Takes an exclusive lock over the whole range; an overlapping lock held in this JVM
			// throws OverlappingFileLockException, an IllegalStateException, and the method
			// returns false.
			candidateLock = candidateChannel.lock(0, Long.MAX_VALUE, false);
			// Returning here leaves the candidates set, so finally releases them.
			if (!expectedPath.equals(resolveSafe(updateDirectory, targetPath))) return false;
			lockedPath = expectedPath;
			channel = candidateChannel;
			lock = candidateLock;
			// Nulling the locals hands ownership to the fields, so finally does not close them.
			candidateChannel = null;
			candidateLock = null;
			return true;
		}
		catch (IOException | IllegalStateException | SecurityException e)
		{
			return false;
		}
		finally
		{
			releaseQuietly(candidateLock, candidateChannel);
		}
	}

	public Path getTargetPath() {
		return lockedPath;
	}

	public void releaseResources()
	{
		// The fields are cleared before closing, so a repeated call finds nothing to release; the
		// lock is released while its channel is still open.
		FileLock localLock = lock;
		FileChannel localChannel = channel;
		FileOutputStream localStream = outputStream;
		lock = null;
		channel = null;
		outputStream = null;

		try { if (localLock != null && localLock.isValid()) localLock.release(); }    catch (IOException ignored) {}
		try { if (localStream != null) localStream.close();          }    catch (IOException ignored) {}
		try { if (localChannel != null) localChannel.close();        }    catch (IOException ignored) {}
	}

	protected static void releaseQuietly(final FileLock candidateLock,
	                                     final FileChannel candidateChannel)
	{
		try
		{
			if (candidateLock != null && candidateLock.isValid()) candidateLock.release();
		}
		catch (IOException ignored)
		{
		}
		try
		{
			if (candidateChannel != null) candidateChannel.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
