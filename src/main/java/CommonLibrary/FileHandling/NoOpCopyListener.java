/*
 * Copy listener that ignores progress and returns false on every copy error, ending the copy.
 */
package CommonLibrary.FileHandling;

import java.nio.file.Path;

/**
 *
 * Does nothing
 * */
class NoOpCopyListener implements CopyListener
{

	@Override
	public void onFileCopied(String fileCopied, int totalCopied, int maximumTotal)
	{

	}

	@Override
	public boolean onCopyError(Path path)
	{
		return false;
	}
}
