package CommonLibrary.FileHandling;

import java.nio.file.Path;

/**
 * used for when a copy reports progress
 *
 **/
public interface CopyListener
{

	/**
	 * called when a file is about to be copied
	 * @param fileCopied :  the name of the file to be copied
	 * @param totalCopied : the total amount of files copied in this operation (not including this one)
	 * @param maximumTotal : the maximum amount of files to be copied, included in this operation
	 */
	void onFileCopied(final String fileCopied, int totalCopied, int maximumTotal);

	/**
	 * called when a directory is about to be copied
	 * @param directory : the name of the directory that will be copied
	 * @param totalCopied : the total amount of files copied in this operation so far
	 * @param directorySize : the number of entries in the directory that contains it
	 */
	default void onDirectoryStart(String directory, int totalCopied, int directorySize)
	{

	}

	/**
	 * called when a file tries to be copied, but cannot be located or copied
	 * @param path : the path of the file that failed to copy
	 * @return true if it should continue to try the copying process, false if not
	 */
	boolean onCopyError(Path path);
}
