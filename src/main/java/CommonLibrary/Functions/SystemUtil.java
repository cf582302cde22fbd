package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.Parsing.StringSplitter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Methods that relate to the system, like threads and the operating system. */
public class SystemUtil
{
    /** Note for when {@code developer.mode} is passed but ignored (a release build has no developer mode). */
    public static final String developerModeIgnoredNote =
        "Ignored developer.mode=true: a release build has no developer mode and uses the production servers and the pinned keys";
    /** System property that enables automation in a developer build. */
    public static final String developerAutomationKey = "developer.automation";
    /** Note for when {@code developer.automation} is passed but ignored (a release build publishes nothing). */
    public static final String automationIgnoredNote =
        "Ignored developer.automation=true: a release build publishes no window to automation; only a developer package does";

    /**
     * Every member is static, and the constructor throws so no instance is made.
     */
    public SystemUtil() { throw new CommonException("shouldn't call this"); }
    
    /**
     * Catching InterruptedException clears the interrupt flag, so it is restored here for callers
     * further up. The sleep then ends early.
     */
    public static void sleepQuietly(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException err)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The caller must hold the monitor of lock. There is no condition loop, so any wakeup,
     * spurious or not, just returns, and callers recheck their own condition.
     */
    public static void waitQuietly(Object lock) {
        try {
            lock.wait();
        }
        catch (InterruptedException err) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Includes causes and suppressed exceptions, as printStackTrace prints them.
     */
    public static String stackTraceToString(Exception err) {
        StringWriter containerWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(containerWriter);
        err.printStackTrace(printWriter);
        return containerWriter.toString();
    }

    /**
     * A plain substring test on the lowercased os.name.
     */
    public static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }

    public static boolean isMac() { return System.getProperty("os.name").toLowerCase().contains("mac"); }

    /**
     * Checks every live thread. The match is a case-sensitive substring of the thread name.
     */
    public static boolean hasThreadNamed(String a_partialName)
    {
        for (Thread eachThread: Thread.getAllStackTraces().keySet())
        {
            String name = eachThread.getName();
            if (name.contains(a_partialName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits in array order and skips null entries. The first failure or interrupt is rethrown
     * wrapped, and later futures are not waited for.
     */
    public static void awaitAll(Future<?>[] futures)
    {
        try
        {
            for (Future<?> future: futures)
            {
                if (future != null)
                {
                    future.get();
                }
            }
        }
        catch (ExecutionException | InterruptedException err)
        {
            throw new RuntimeException(err);
        }
    }

    public static String formatElapsed(long start, long end)
    {
        return formatElapsed(start, end, 1);
    }
    public static String formatElapsed(long start, long end, int parallel)
    {
        // start and end are in nanoseconds, and parallel divides the span. Example: 3E9 ns,
        // parallel 1 -> "3.00 seconds".
        double milliseconds = (end - start) / (double)parallel / 1E6;
        double seconds = milliseconds / 1E3;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        // Each unit stays in use until it passes 2, so 90 seconds prints as "90.00 seconds", not
        // as minutes.
        if (hours > 2)
            return String.format("%.2f hours", hours);
        else if (minutes > 2)
            return String.format("%.2f minutes", minutes);
        else if (seconds > 2)
            return String.format("%.2f seconds", seconds);
        else
            return String.format("%.2f milliseconds", milliseconds);
    }

    /**
     * Determines the root directory of the application for the class {@code clazz}.
     * <p>
     * The method retrieves the classpath location of the class. If that path contains
     * a directory named "Binary", the directory containing "Binary" is returned.
     * Otherwise the directory "Program" next to the class location is returned.
     * </p>
     *
     * @param clazz the class for which the application root needs to be determined
     * @return the root directory of the application as a {@code Path} object
     * @throws RuntimeException if the root directory cannot be determined or
     *         if an error occurs while determining the class's location
     */
    public static Path applicationRoot(Class<?> clazz) {
        try {
            Path classSource = classRootPath(clazz);
            if (classSource == null) {
                throw new RuntimeException("Failed to determine application root: no class file for "
                    + clazz.getName());
            }
            // orElse builds the Program path even when a Binary root is found.
            return findBinaryRoot(classSource).orElse(classSource.getParent().resolve("Program"));
        } catch (URISyntaxException err) {
            throw new RuntimeException("Failed to determine application root", err);
        }
    }

    /**
     * Gets the classpath element that contains the given class.
     * <p>
     * For a class in a JAR file, this returns the path of the JAR file.
     * For a class in a directory structure (e.g. Binary/CommonLibrary/Functions/MyClass.class),
     * this walks up one directory per segment of the class's resource path and returns
     * the directory the package structure starts in.
     * </p>
     *
     * @param clazz the class whose location to find
     * @return the classpath element containing the class, or null if the class file cannot be found
     * @throws URISyntaxException if the class location URL contains invalid characters
     */
    public static Path classRootPath(Class<?> clazz) throws URISyntaxException {
        String resourcePath = clazz.getName().replace('.', '/') + ".class";
        ClassLoader loader = clazz.getClassLoader();
        URL url = loader == null
            ? ClassLoader.getSystemResource(resourcePath)
            : loader.getResource(resourcePath);
        if (url == null) return null;
        if ("jar".equals(url.getProtocol())) {
            // strip the "jar:" prefix and the entry after "!/" to get the archive's own URI
            String jarUrl = url.toString();
            String filePart = jarUrl.substring(4, jarUrl.lastIndexOf("!/"));
            return Path.of(new URI(filePart)).toAbsolutePath();
        }
        Path classFile = Path.of(url.toURI()).toAbsolutePath();
        // One parent step per resource path segment: X/CommonLibrary/Functions/TextUtil.class goes
        // up three steps to X.
        int depth = StringSplitter.splitCharTrimmed(resourcePath, '/').size();
        Path root = classFile;
        for (int i = 0; i < depth; i++) {
            root = root.getParent();
        }
        return root;
    }
    
    /**
     * Find the Binary root from the current path.
     *
     * @return the directory containing the Binary directory if found, otherwise an empty Optional
     */
    public static Optional<Path> findBinaryRoot(Path currentPath) {
        Path path = currentPath;
        // The contains check only skips the walk. The walk needs a whole path element named
        // exactly "Binary", stops at the innermost one, and returns its parent.
        if (path.toString().contains("Binary")) {
            while (path != null) {
                Path fileName = path.getFileName();
                if (fileName != null && fileName.toString().equals("Binary")) {
                    return Optional.of(path.getParent());
                }
                path = path.getParent();
            }
        }
        return Optional.empty();
    }

    /**
     * Whether this session is developer mode: a developer (non-release) build with {@code developer.mode=true}.
     * A release build never runs in developer mode regardless of the flag.
     */
    public static boolean isDeveloperMode() {
        return isDeveloperModeFlag(ReleaseBuild.isReleaseBuild(), System.getProperty("developer.mode"));
    }

    /**
     * Whether {@code developer.mode=true} was passed to a release build, which ignores the flag.
     * True means "the flag is set, but it is ignored".
     */
    public static boolean isDeveloperModeSet() {
        // True only for a release build given the flag, the case developerModeIgnoredNote
        // describes.
        boolean releaseBuild = ReleaseBuild.isReleaseBuild();
        boolean flagTrue = "true".equals(System.getProperty("developer.mode"));
        return releaseBuild && flagTrue;
    }

    /**
     * The release gate applied to a {@code developer.mode} flag value: only an explicit {@code "true"} in a
     * developer build selects developer mode, a release build ignores the flag entirely.
     */
    public static boolean isDeveloperModeFlag(boolean isRelease, String flagValue) {
        // The compare is exact and case-sensitive, so "TRUE" or a missing property gives false.
        return "true".equals(flagValue) && !isRelease;
    }

    /**
     * Whether automation is enabled: the {@code developer.automation=true} flag, effective in a developer
     * build only. A release build ignores the flag entirely.
     */
    public static boolean isAutomationEnabled() {
        return isAutomationFlag(ReleaseBuild.isReleaseBuild(), System.getProperty(developerAutomationKey));
    }

    /**
     * Whether {@code developer.automation=true} was passed to a release build, which ignores the flag.
     * True means "the flag is set, but it is ignored"; in a developer build with the same flag it is false.
     */
    public static boolean isAutomationFlagSet() {
        // True only for a release build given the flag, the case automationIgnoredNote describes.
        boolean releaseBuild = ReleaseBuild.isReleaseBuild();
        boolean flagTrue = "true".equals(System.getProperty(developerAutomationKey));
        return releaseBuild && flagTrue;
    }

    /**
     * The release gate applied to a {@code developer.automation} flag value: only an explicit {@code "true"}
     * in a developer build enables automation, a release build ignores the flag entirely.
     */
    public static boolean isAutomationFlag(boolean isRelease, String flagValue) {
        return "true".equals(flagValue) && !isRelease;
    }
    
    /**
     * Waits for every thread even when interrupted. Catching the exception clears the flag, so
     * join can block again. The flag is set once at the end so the caller still sees the
     * interrupt.
     */
    public static void joinAllThreads(Thread[] threads) {
        boolean interruptedDuringJoin = false;
        for (Thread thread : threads) {
            if (thread != null) {
                // Loops because an interrupted join returns before the thread has ended.
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException err) {
                        interruptedDuringJoin = true;
                    }
                }
            }
        }
        if (interruptedDuringJoin) {
            Thread.currentThread().interrupt();
        }
    }
}
