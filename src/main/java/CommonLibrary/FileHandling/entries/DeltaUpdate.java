/*
 * Carries a file change as a binary delta. The constructor hashes the new file with SHA-256 and
 * encodes its difference from the old file, through GDiffWriter, into the inherited delta bytes. A
 * successful lockTarget must come before apply: it locks the target through the superclass and
 * records the update directory and a sibling "<name>.update" output path. apply rebuilds the new
 * content from the locked file plus the delta, then checks that neither path now resolves
 * differently than it did at validation. It then moves the output over the target and deletes the
 * partial output on any failure.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.FileHandling.MappedFileInputStream;
import CommonLibrary.ChunkedFileSource;

import com.nothome.delta.Delta;
import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.GDiffWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import lombok.SneakyThrows;

import org.apache.commons.codec.digest.DigestUtils;

public class DeltaUpdate extends UpdatePayload
{
	/**
	 * Both fields are cleared at the start of lockTarget and set only when it succeeds; apply and
	 * verifyUnchanged depend on them.
	 */
	private Path validatedRoot;
	private Path validatedTargetPath;

	/** Needed for deserialisation. */
	public DeltaUpdate() {}

	public DeltaUpdate(final Path oldFile,
	                   final Path newFile,
	                   final Path targetPath)
	{
		super(targetPath);

		int CHUNK_SIZE = 2048;
		File file = newFile.toFile();
		try(BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file)))
		{
			// The hash describes the new file, so it is the value isTargetCurrent expects the
			// target to match after apply.
			this.hash = DigestUtils.sha256Hex(fis);
		} catch (IOException e) {throw new RuntimeException(e);}

		try(ChunkedFileSource oldFileSource = new ChunkedFileSource(oldFile);
		    MappedFileInputStream newFileSource = new MappedFileInputStream(newFile);
		    ByteArrayOutputStream deltaBytes = new ByteArrayOutputStream())
		{
			Delta delta = new Delta();
			delta.setChunkSize(CHUNK_SIZE);
			// The whole delta is buffered in memory and kept as a byte array, so it can be
			// serialized with the update.
			delta.compute(oldFileSource, newFileSource, new GDiffWriter(deltaBytes));
			this.delta = deltaBytes.toByteArray();
		}
		catch (IOException e) { throw new RuntimeException(e); }
	}

	@Override
	public boolean lockTarget(final Path updateDirectory) {
		// Cleared first so that a failed call leaves no paths from an earlier lock behind.
		validatedRoot = null;
		validatedTargetPath = null;
		Path updatePath = getUpdatePath();
		// The .update sibling is resolved before anything is opened, so an output path that
		// escapes the directory or passes through a link rejects the update before the target is
		// created or locked.
		Path updateTargetPath = resolveSafe(updateDirectory, updatePath);
		if (updateTargetPath == null) return false;
		if (!super.lockTarget(updateDirectory)) return false;
		Path currentTargetPath = resolveSafe(updateDirectory, targetPath);
		// The target is re-resolved after locking, and the lock is dropped if it no longer maps to
		// the locked file.
		if (!lockedPath.equals(currentTargetPath)) {
			releaseResources();
			return false;
		}
		// The output path gets the same re-check.
		if (!updateTargetPath.equals(resolveSafe(updateDirectory, updatePath))) {
			releaseResources();
			return false;
		}
		validatedRoot = updateDirectory.toAbsolutePath().normalize();
		validatedTargetPath = updateTargetPath;
		return true;
	}

	/**
	 * For example, "lib/app.jar" gives "lib/app.jar.update"; this returns null when
	 * normalizeRelative rejects the target.
	 */
	public Path getUpdatePath() {
		Path normalizedTargetPath = normalizeRelative(targetPath);
		if (normalizedTargetPath == null || normalizedTargetPath.getFileName() == null) return null;
		return normalizedTargetPath.resolveSibling(normalizedTargetPath.getFileName() + ".update");
	}

	@Override
	@SneakyThrows
	public void apply() {
		boolean completed = false;
		try {
			verifyUnchanged();
			// Any leftover output is removed first, because the channel below uses CREATE_NEW with
			// NOFOLLOW_LINKS and fails if anything, including a link, already exists at that path.
			Files.deleteIfExists(validatedTargetPath);
			try(
				ChunkedFileSource sourceFile  = new ChunkedFileSource(lockedPath);
				ByteArrayInputStream deltaStream = new ByteArrayInputStream(delta);
				FileChannel outputChannel = FileChannel.open(validatedTargetPath,
				                                             StandardOpenOption.CREATE_NEW,
				                                             StandardOpenOption.WRITE,
				                                             LinkOption.NOFOLLOW_LINKS))
			{
				OutputStream outputStream = Channels.newOutputStream(outputChannel);
				try (BufferedOutputStream out = new BufferedOutputStream(outputStream))
				{
					// The patcher reads the old content from the locked path and writes the
					// rebuilt file into the .update sibling.
					new GDiffPatcher().patch(sourceFile, deltaStream, out);
				}
			}
			releaseResources();
			// Paths are checked again after patching, just before the move, because they may have
			// changed while the patch ran.
			verifyUnchanged();
			Files.move(validatedTargetPath, lockedPath, StandardCopyOption.REPLACE_EXISTING);
			completed = true;
		} finally {
			releaseResources();
			// On failure the half-written output is deleted; the release also covers the case
			// where an exception skipped the earlier release.
			if (!completed && validatedTargetPath != null) Files.deleteIfExists(validatedTargetPath);
		}
	}

	/**
	 * Throws if the target or output path, resolved again under the directory stored by
	 * lockTarget, differs from the validated one, for example after a component became a symbolic
	 * link.
	 */
	private void verifyUnchanged() throws IOException {
		Path currentTargetPath = resolveSafe(validatedRoot, targetPath);
		Path currentUpdatePath = resolveSafe(validatedRoot, getUpdatePath());
		if (!lockedPath.equals(currentTargetPath) || !validatedTargetPath.equals(currentUpdatePath))
		{
			throw new IOException("Delta update path changed after validation");
		}
	}
}
