package CommonLibrary.FileHandling;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.FileHandling.filters.DirectoryFilter;
import CommonLibrary.FileHandling.filters.ExtensionFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnmappableCharacterException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileSystemHelper
{

    /**
     * attempts to close all provided streams
     * @param streams : the streams to close, entries may be null
     * @throws IOException if one of the streams cannot be closed.
     * If more than one stream cannot be closed, it is not guaranteed that
     * this instance will contain all the exceptions caught
     */
    public static void closeAll(java.io.DataOutputStream[] streams) throws IOException
    {
        IOException failure = null;
        for(java.io.DataOutputStream s : streams){
            if(s != null){
	            try {
		            s.close();
	            } catch (IOException e) {
                    if(failure == null)
                        failure = e;
                    else
                        failure.addSuppressed(e);
	            }
            }
        }
        if(failure != null)
            throw failure;
    }

	private static final CopyListener NO_OP_LISTENER = new NoOpCopyListener();

	public static Path getRootPath(){
		try {
			String canonicalPath = new File(".").getCanonicalPath();
			Path root = new File(canonicalPath).toPath();
			Path parent;
			// Climbs to the top of the canonical working directory, giving the file-system root
			// such as "/" or "C:\".
			while ((parent = root.getParent()) != null) {
				root = parent;
			}
			return root;
		}catch (IOException e){
			throw new CommonException("Unable to get root path ????", e);
		}
	}

	/**
	 * convert a string to a path
	 * it is unknown what the exact  type of filepath is that is converted, it should be considered non constant
	 */
	public static Path toPath(String path){
		// Null or blank input becomes the current directory; other strings are not trimmed.
		if(path == null || path.trim().isEmpty())
			return Path.of(".");
		else return Path.of(path);
	}

	public static Path resolveAll(Path path, String... paths)
	{
		for (String p : paths) {
			// Each segment is trimmed, and an absolute segment replaces everything resolved before
			// it.
			path = path.resolve(p.trim());
		}
		return path;
	}

	public static Path relativePath(Path parent, Path child)
	{
		// startsWith compares whole name elements. When child equals parent, subpath(n, n) throws
		// IllegalArgumentException.
		if (!child.startsWith(parent))
			throw new IllegalArgumentException("Path: " + parent + " is not a sub path of: " + child);
		return child.subpath(parent.getNameCount(), child.getNameCount());
	}

	public static Path appendToPath(Path path, String addition)
	{
		// Plain string concatenation, not resolve: "a/b" plus ".txt" gives "a/b.txt".
		return Path.of(path.toString() + addition);
	}

	public static boolean ensureDirectory(Path path)
	{
		try
		{
			// Returns true when anything exists at the path, even a regular file.
			if (Files.exists(path))
				return true;

			Files.createDirectories(path);
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	public static String readText(Path path)
	{
		try
		{
			byte[] bytes = Files.readAllBytes(path);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e)
		{
			// Any I/O error yields "", the same result as an empty file. Malformed bytes are
			// replaced rather than reported.
			return "";
		}
	}

	public static String readUtf8(Path path) throws IOException {
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(path));
		// A fresh decoder reports malformed input as a CharacterCodingException instead of
		// replacing it.
		return StandardCharsets.UTF_8.newDecoder().decode(bytes).toString();
	}

	public static void writeText(Path path, String text) throws IOException {
		CharBuffer input = CharBuffer.wrap(text);
		CharsetEncoder enc = StandardCharsets.UTF_8.newEncoder();
		ByteBuffer encoded;
		try {
			encoded = enc.encode(input);
		} catch (MalformedInputException e) {
			// A lone surrogate is reported as malformed; it is rethrown as
			// UnmappableCharacterException, so callers see one IOException subtype.
			throw new UnmappableCharacterException(e.getInputLength());
		}
		byte[] bytes = new byte[encoded.remaining()];
		encoded.get(bytes);
		Files.write(path, bytes);
	}

	public static int countFiles(Path directory, FilenameFilter filter)
	{
		File[] files = directory.toFile().listFiles();
		// listFiles returns null for a non-directory or an unreadable one, which counts as 0.
		if (files == null) return 0;
		int total = 0;
		for (File file : files)
		{
			if (filter.accept(file, file.getName()))
			{
				// A directory's contents are counted only when the filter accepts the directory
				// itself; directories add nothing on their own.
				if (file.isDirectory())
					total += countFiles(directory.resolve(file.getName()), filter);
				else
					total++;
			}
		}
		return total;
	}

	/**
	 * copy a single file from one file to another
	 * @param source : the source file to copy
	 * @param destination : the file to copy to
	 * @param overwrite : whether the new file should overwrite the old file; if not, an existing file is left as it is
	 * @throws IOException : thrown when either:
	 * <ul>
	 *     <li>The existing file can not be deleted for overwriting</li>
	 *     <li>The file can not be created</li> </ul>
	 */
	public static void copyFile(File source, File destination, boolean overwrite) throws IOException
	{
		if (destination.exists())
		{
			if (!overwrite)
				return;

			// Delete comes before create, so a failure between them leaves no destination file.
			if (!destination.delete())
				throw new IOException("Unable to overwrite: " + destination);
		}

		if(!destination.createNewFile())
			throw new IOException("Unable to create file: " + destination);

		try (FileInputStream in = new FileInputStream(source);
				FileOutputStream out = new FileOutputStream(destination))
		{
			FileChannel src = in.getChannel();
			FileChannel dst = out.getChannel();
			dst.transferFrom(src, 0, src.size());
		}
	}

	/**
	 * copy all files from one directory to another
	 * @param source The directory to copy
	 * @param destination The directory to copy to
	 */
	public static void copyDirectory(File source, File destination)
	{
		// The total to copy is passed as 0, so listeners see maximumTotal 0.
		copyFilesRecursive(source, destination, AcceptAllFilter.INSTANCE, 0, 0, NO_OP_LISTENER);
	}

	/**
	 * copy all files from one directory to another
	 * @param source The directory to copy
	 * @param destination The directory to copy to
	 */
	public static void copyDirectory(Path source, Path destination)
	{
		copyDirectory(source, destination, AcceptAllFilter.INSTANCE, 0,NO_OP_LISTENER);
	}

	/**
	 * copy all files from one directory to another
	 * @param source The directory to copy
	 * @param destination The directory to copy to
	 * @param filenameFilter the filter to apply to the files
	 * @param totalCopied the number of files already copied
	 * @param copyListener listen to progress messages
	 */
	public static void copyDirectory(Path source, Path destination, FilenameFilter filenameFilter, int totalCopied, CopyListener copyListener)
	{
		copyDirectory(source, destination, filenameFilter, totalCopied, 0, copyListener);
	}

	private static void copyDirectory(Path source, Path destination, FilenameFilter filenameFilter, int totalCopied, int totalToCopy, CopyListener copyListener)
	{
		copyFilesRecursive(source.toFile(), destination.toFile(), filenameFilter, totalCopied, totalToCopy, copyListener);
	}

	/**
	 * this ensures all the provided folders names are valid file names on all operating systems, can be used both in unix and windows systems.
	 * @param str : the directory name string
	 * @return true if the string is invalid and should not be used as a file name, false otherwise
	 */
	public static boolean isInvalidFileName(String str)
	{
		// Returns true when the name is rejected; null and empty are rejected too.
		if(str == null || str.isEmpty())
			return true;

		final String [] ILLEGAL_NAMES = {
				"con", "prn", "aux", "nul",
				"com1","com2","com3","com4","com5","com6","com7","com8","com9",
				"lpt1","lpt2","lpt3","lpt4","lpt5","lpt6","lpt7","lpt8","lpt9"
		};
		final String INVALID_CHARACTERS = "\\/:*?\"<>|";

		for(char c : str.toCharArray())
		{
			if(c < 32) // control characters
				return true;

			if(INVALID_CHARACTERS.indexOf(c)>=0) // checks characters for invalid filename characters
			{
				return true;
			}
		}

		// check if file name matches any illegal names
		str = str.toLowerCase();
		for(String illegalName : ILLEGAL_NAMES)
		{
			// Reserved device names match case-insensitively, with or without an extension:
			// "NUL.txt" is rejected, "nullable" is not.
			if(str.equals(illegalName) || str.startsWith(illegalName + ".")) // always not valid
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * gets a list of files , excluding directories from a path
	 * @param source: the root folder to load all files recursively from
	 * @return a list of all files, regardless of file type
	 */
	public static List<File> listFilesRecursive(Path source)
	{
		return listFilesRecursive(source.toFile());
	}

	public static List<File> listFilesRecursive(File sourceFolder)
	{
		List<File> files = new ArrayList<>();
		collectFiles(sourceFolder, files);
		return files;
	}

	// this is the recursive part of listFilesRecursive, used to combine files into a list
	public static void collectFiles(File folder, List<File> current)
	{
		// Only non-directories are collected, in the order listFiles returns them. An unreadable
		// directory gives null and adds nothing.
		File[] files = folder.listFiles();
		if(files == null)
			return;
		for(File file : files){
			if(file.isDirectory()){
				collectFiles(file, current);
			}else
				current.add(file);
		}
	}

	/**
	 * Returns the running copy count, or -1 once the listener asks to stop. Callers up the
	 * recursion return -1 as soon as they see it.
	 */
	private static int copyFilesRecursive(File source, File destination, FilenameFilter filenameFilter,
										  int totalCopied, int totalToCopy,  CopyListener progressListener)
	{
		File[] files = source.listFiles();
		if(files == null)
			throw new IllegalArgumentException("Invalid source directory " + source);

		if(!destination.exists() && !destination.mkdir())
			throw new CommonException("Unable to load directory " + destination);

		for(File file : files){

			if(file.isDirectory())
			{
				String fileName = file.getName();
				// Directories are filtered before recursion, so a rejected directory is skipped
				// with everything inside it.
				if(!filenameFilter.accept(file, fileName))
					continue;
				Path newSource = source.toPath().resolve(fileName);
				Path newDestination = destination.toPath().resolve(fileName);

				// directorySize is the entry count of the enclosing listing, not of the directory
				// being entered.
				progressListener.onDirectoryStart(file.getName(), totalCopied, files.length);
				totalCopied = copyFilesRecursive(newSource.toFile(), newDestination.toFile(), filenameFilter,
						totalCopied, totalToCopy, progressListener);
				if(totalCopied == -1)
					return -1;
			}else if(filenameFilter.accept(file, file.getName()))
			{
				// Reported before the copy, with a count that excludes this file.
				progressListener.onFileCopied(file.getAbsolutePath(),
												totalCopied, totalToCopy);
				totalCopied++;
				boolean shouldTry = true;
				// Retries until the copy succeeds or onCopyError returns false.
				while(shouldTry) {
					try {
						File newDestination = destination.toPath().resolve(file.getName()).toFile();
						copyFile(file, newDestination, true);
						shouldTry = false;
					} catch (IOException e) {
						shouldTry = progressListener.onCopyError(file.toPath());
						if(!shouldTry)//check if they want to stop then
							return -1;
					}
				}
			}
		}
		return totalCopied;
	}

	public static long getFolderSize(File folder)
	{
		return getFolderSize(folder, Long.MAX_VALUE);
	}

	public static long getFolderSize(File folder, long breakPoint)
	{
		long length = 0;
		File[] files = folder.listFiles();

		if(files == null)
			return 0;

		for (File file : files)
		{
			// Subfolders are summed without the cap; the cap is only checked after each entry.
			// With breakPoint 100 and entries of 60 and 70, the result is 100.
			if (file.isDirectory())
				length += getFolderSize(file);
			else
				length += file.length();

			if(length > breakPoint)
				return breakPoint;
		}

		return length;
	}

	public static String readFileText(File file) {
		try {
			return new String(FileSystemHelper.readChars(file));
		} catch (IOException e) {
			// Null also covers an empty file, because readChars throws when nothing is read.
			return null;
		}
	}


	public static Path stripExtension(Path path){
		return Path.of(stripExtension(path.toString()));
	}

	public static String stripExtension(String str){

		// Stops before index 0, so a leading dot is not an extension: ".bashrc" stays as is,
		// "a.tar.gz" becomes "a.tar".
		for(int i = str.length() - 1; i > 0; i--){
			if(str.charAt(i) == '.')
				return str.substring(0, i);
		}
		return str;
	}

	public static String[] stripExtensions(File[] files){
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			names[i] = stripExtension(name);
		}
		return names;
	}

 	/**
	 * clear folder deletes all content in that folder
	 * if it goes wrong like no permissions it throws a runtime exception
	 */
	public static void clearFolder(Path path) {
		clearFolder(path, false);
	}

	public static void clearFolder(Path path, boolean suppressErrors) {
		if (path == null) throw new IllegalArgumentException("Directory path cannot be null");

		try {
			// Links are not followed when testing existence. Afterwards the folder is recreated,
			// so on success it exists and is empty.
			if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
				Files.walkFileTree(path, new ClearFolderVisitor(suppressErrors,path));
			}
			Files.createDirectories(path);
		} catch (IOException e) {
			if (!suppressErrors) {
				throw new IllegalArgumentException("Unable to clear folder " + path, e);
			}
		}
	}

	private static void deleteFile(Path file, boolean suppressErrors) throws IOException {
		try {
			Files.delete(file);
		} catch (IOException e) {
			if (!suppressErrors) {
				throw e;
			}
		}
	}

	/** Deletes the files under root, then the emptied sub-directories; root itself stays. */
	private static class ClearFolderVisitor extends SimpleFileVisitor<Path> {
		private final boolean suppressErrors;
		private final Path root;

		ClearFolderVisitor(boolean suppressErrors, Path root) {
			this.suppressErrors = suppressErrors;
			this.root = root;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			deleteFile(file, suppressErrors);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
			if (!suppressErrors)
				throw exc;
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			if (exc != null && !suppressErrors)
				throw exc;
			if (!dir.equals(root))
				deleteFile(dir, suppressErrors);
			return FileVisitResult.CONTINUE;
		}
	}
	public static long getFreeSpace(Path location){
		File file = location.toFile();
		// Falls back only one level to the parent.
		if(!file.exists()){
			if(file.getParentFile() != null)
				file = file.getParentFile();
		}

		return file.getFreeSpace();
	}

	public static String getExtension(File file) {
		if (file == null) {
			throw new IllegalArgumentException("File is null");
		}

		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');

		// A dot at index 0 or at the end yields "": ".gitignore" and "a." both give "". The result
		// is lowercased, so "IMG.PNG" gives "png".
		if (dotIndex > 0 && dotIndex < name.length() - 1) {
			return name.substring(dotIndex + 1).toLowerCase();
		}

		return "";
	}

	public static String getExtension(String name){
		int dotIndex = name.lastIndexOf('.');

		if (dotIndex > 0 && dotIndex < name.length() - 1) {
			return name.substring(dotIndex + 1).toLowerCase();
		}

		return "";
	}

	public static File[] listFiles(File directory, FilenameFilter filter) {
		return directory.listFiles(filter);
	}

	public static File replaceExtension(File file, String newExtension){
		String name = getBaseName(file);
		return file.toPath().getParent().resolve(name + "." + newExtension).toFile();
	}

	public static Path replaceExtension(Path file, String newExtension){
		String name = getBaseName(file.toFile());
		return file.getParent().resolve(name + "." + newExtension);
	}

	public static String replaceExtension(String file, String newExtension){
		return stripExtension(file) + "." + newExtension;
	}

	public static String getBaseName(File file) {
		if (file == null) {
			throw new IllegalArgumentException("File is null");
		}

		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');

		// Without a usable extension the whole name is the base name.
		if (dotIndex > 0 && dotIndex < name.length() - 1) {
			return name.substring(0, dotIndex);
		}

		return name;
	}

	public static char[] readChars(File file) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			long fileSize = file.length();

			// The byte length caps the char buffer; UTF-8 never decodes to more chars than bytes. A
			// 3-byte "€" reads as 1 char, so the result is trimmed below.
			if(fileSize > Integer.MAX_VALUE ){
				throw new IOException("file : " + file.getName() + " is too big");
			}

			char[] data = new char[(int)fileSize];
			int totalRead = 0;
			while(totalRead < data.length)
			{
				int read = reader.read(data, totalRead, data.length - totalRead);
				if(read < 0)
					break;
				totalRead += read;
			}

			// An empty file throws instead of returning an empty array.
			if(totalRead <= 0)
			{
				throw new IOException("Didn't read anything from : " + file.getName());
			}

			if(data.length == totalRead)
				return data;

			char[] result = new char[totalRead];
			System.arraycopy(data, 0, result, 0, totalRead);
			return result;
		}
	}

	public static String getDateStamp()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(Date.from(Instant.now()));
		// Produces "YYYY-MM-DD-" with a trailing hyphen, ready for a name to be appended.
		return String.format("%1$tY-%1$tm-%1$td-", cal);
	}

	public static byte[] readBytes(File file)
	{
		// Default cap of 1,000,000 bytes; longer files throw IllegalArgumentException.
		final int MAX_SIZE = 1000000;
		return readBytes(file, MAX_SIZE);
	}

	public static byte[] readBytes(File file, int maximumReadSize){
		long len = file.length();
		if(len > maximumReadSize){
			throw new IllegalArgumentException("unable to load file - too big");
		}
		byte[] bytes = new byte[(int)len];
		try(RandomAccessFile raf = new RandomAccessFile(file, "r")){
			raf.read(bytes);
			return bytes;
		}catch(IOException e){
			throw new CommonException("unable to load file: ", e);
		}
	}
	public static void writeBytes(byte[] bytes, File file){
		try{
			// Removing the old file first means a shorter array leaves no stale tail.
			file.delete();
			file.createNewFile();
			try(RandomAccessFile raf = new RandomAccessFile(file, "rw")){
				raf.write(bytes);
			}
		}catch(IOException e){
			throw new CommonException("unable to write file: ", e);
		}
	}

	/**
	 * creates the directory and any missing parents if it does not exist yet
	 * throws a CommonException if the directory cannot be created
	 * */
	public static void ensureDirectoryExists(Path directory)
	{
		File file = directory.toFile();
		if(!file.exists())
		{
			if(!file.mkdirs())
				throw new CommonException("Unable to create path");
		}
	}

	public static File[] listFilesMatching(Path directory, String fileExtension){
		return directory.toFile().listFiles(new ExtensionFilter(fileExtension));
	}

	public static File[] listDirectories(Path directory)
	{
		return directory.toFile().listFiles(new DirectoryFilter());
	}

	public static FileChannel openReadWriteChannel(Path file) throws IOException
	{
		// TRUNCATE_EXISTING discards any existing contents as soon as the channel opens.
		return (FileChannel) Files.newByteChannel(file,
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.READ,
				StandardOpenOption.WRITE);
	}

	public static FileChannel openReadChannel(Path file) throws IOException{
		return (FileChannel) Files.newByteChannel(file, StandardOpenOption.READ);
	}
}
