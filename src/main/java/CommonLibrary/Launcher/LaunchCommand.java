/*
 * Rebuilds the command line that started the current JVM, both as a token list and as one quoted
 * string. reconstruct tries three sources in order: the operating system's view of the process
 * through ProcessHandle, then the JVM options from RuntimeMXBean plus caller-supplied program
 * arguments, then a guess with no JVM options. Each source fills a LaunchInfo. Wherever tokens are
 * rebuilt from parsed parts, buildArgumentList fixes their order and quoteArgument quotes them for
 * the host OS. detectMainClass guesses the main class or jar when the runtime does not report it.
 */
package CommonLibrary.Launcher;

import CommonLibrary.Functions.SystemUtil;
import CommonLibrary.Parsing.StringSplitter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class LaunchCommand {

    public static String getCommandString(String[] appArgs) {
        return reconstruct(appArgs).commandLine;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot alter the list held in the LaunchInfo.
     */
    public static List<String> getCommandList(String[] appArgs) {
        return List.copyOf(reconstruct(appArgs).arguments);
    }

    /**
     * Only the first source that succeeds is used. The fallback gets a fresh LaunchInfo and is the
     * only result whose fromRuntime is false.
     */
    public static LaunchInfo reconstruct(String[] appArgs) {
        LaunchInfo info = new LaunchInfo();
        if (fromProcessHandle(info)) {
            info.source = "ProcessHandle";
            info.fromRuntime = true;
            return info;
        }

        // Reached when the OS hides the command or its arguments, or ProcessHandle throws; this
        // path overwrites every field the first attempt may have set.
        if (fromRuntimeMXBean(info, appArgs)) {
            info.source = "RuntimeMXBean + provided args";
            info.fromRuntime = true;
            return info;
        }

        LaunchInfo fallback = minimalReconstruction(appArgs);
        fallback.source = "Minimal reconstruction";
        fallback.fromRuntime = false;
        return fallback;
    }

    /**
     * arguments keeps the command followed by the raw tokens unchanged, while parseArguments
     * splits those same tokens into jvmArgs, mainTarget and appArgs.
     */
    public static boolean fromProcessHandle(LaunchInfo info) {
        try {
            ProcessHandle current = ProcessHandle.current();
            ProcessHandle.Info procInfo = current.info();

            Optional<String> cmd = procInfo.command();
            Optional<String[]> args = procInfo.arguments();
            Optional<String> cmdLine = procInfo.commandLine();

            if (cmd.isEmpty() || args.isEmpty()) return false;

            info.executable = cmd.get();
            List<String> fullArgs = new ArrayList<>();
            fullArgs.add(cmd.get());
            fullArgs.addAll(List.of(args.get()));
            info.arguments = fullArgs;

            parseArguments(args.get(), info);

            // The rebuilt string comes from the parsed fields, so it can hold a -cp entry from
            // java.class.path that arguments lacks.
            if (cmdLine.isPresent()) info.commandLine = cmdLine.get();
            else info.commandLine = buildCommandString(info);

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getInputArguments reports only JVM options, not the main class or program arguments, so the
     * target comes from detectMainClass and the program arguments from the caller.
     */
    public static boolean fromRuntimeMXBean(LaunchInfo info, String[] appArgs) {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            info.executable = System.getProperty("java.home") + "/bin/" + (SystemUtil.isWindows() ? "java.exe" : "java");
            info.jvmArgs = new ArrayList<>(runtime.getInputArguments());
            info.mainTarget = detectMainClass();
            info.appArgs = appArgs;
            info.arguments = buildArgumentList(info);
            info.commandLine = buildCommandString(info);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses no JVM options, and builds the executable as java.home/bin/java on every OS.
     */
    public static LaunchInfo minimalReconstruction(String[] appArgs) {
        LaunchInfo info = new LaunchInfo();
        info.executable = System.getProperty("java.home") + "/bin/java";
        info.jvmArgs = new ArrayList<>();
        info.mainTarget = detectMainClass();
        info.appArgs = appArgs;
        info.arguments = buildArgumentList(info);
        info.commandLine = buildCommandString(info);
        return info;
    }

    /**
     * Returns a class name or a jar path, trying five sources in turn: the first word of
     * sun.java.command, the innermost stack frame named main, the first classpath jar whose
     * manifest names a Main-Class, the jar holding the first caller outside this class, and the
     * outermost main frame. A null result makes buildArgumentList leave out the target.
     */
    public static String detectMainClass() {
        String command = System.getProperty("sun.java.command");
        if (command != null && !command.isEmpty()) return StringSplitter.firstWord(command);

        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stack)
                if ("main".equals(element.getMethodName())) return element.getClassName();
        } catch (Exception e) {
        }

        String classPath = System.getProperty("java.class.path");
        if (classPath != null) {
            for (String entry : StringSplitter.splitChar(classPath, File.pathSeparatorChar))
                if (entry.toLowerCase().endsWith(".jar") && isExecutableJar(entry)) return entry;
        }

        try {
            String caller = locateCallerJar();
            if (caller != null) return caller;
        } catch (Exception e) {
        }

        return findMainFromStack();
    }

    /**
     * True only when the jar opens and its manifest has a non-empty Main-Class; an unreadable
     * file, a missing manifest or any exception gives false.
     */
    public static boolean isExecutableJar(String path) {
        try (JarFile jar = new JarFile(path)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) return false;
            String mainClass = manifest.getMainAttributes().getValue("Main-Class");
            return mainClass != null && !mainClass.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static String locateCallerJar() {
        try {
            // Frame 0 is getStackTrace and frame 1 this method; the caller is the first frame
            // outside this class.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int frame = 1;
            while (frame < stack.length - 1 && stack[frame].getClassName().equals(LaunchCommand.class.getName())) frame++;
            String caller = stack[frame].getClassName();
            Class<?> cls = Class.forName(caller);
            String location = cls.getProtectionDomain().getCodeSource().getLocation().getPath();
            // A caller loaded from a directory gives a path not ending in .jar, and so null.
            return location.toLowerCase().endsWith(".jar") ? location : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans from the bottom of the stack, so the outermost main frame wins; null when no frame is
     * named main.
     */
    public static String findMainFromStack() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = stack.length - 1; i >= 0; i--)
            if ("main".equals(stack[i].getMethodName())) return stack[i].getClassName();
        return null;
    }

    public static String buildCommandString(LaunchInfo info) {
        List<String> arguments = buildArgumentList(info);
        List<String> quotedArguments = new ArrayList<>(arguments.size());
        for (String argument : arguments) {
            quotedArguments.add(quoteArgument(argument));
        }
        return String.join(" ", quotedArguments);
    }

    /**
     * Token order is executable, JVM options, a -cp from java.class.path when no classpath option
     * is present, -jar when the target ends in .jar and the options lack it, the target, then
     * program arguments. Example: executable /jdk/bin/java, jvmArgs [-Xmx1g], target app.jar,
     * appArgs [x] and classpath app.jar give /jdk/bin/java -Xmx1g -cp app.jar -jar app.jar x.
     */
    public static List<String> buildArgumentList(LaunchInfo info) {
        List<String> args = new ArrayList<>();

        // With no executable set, falls back to java under java.home, adding .exe when os.name
        // contains windows.
        if (info.executable != null && !info.executable.isEmpty()) args.add(info.executable);
        else {
            String defaultJava = System.getProperty("java.home") + "/bin/"
                    + (System.getProperty("os.name").toLowerCase().contains("windows") ? "java.exe" : "java");
            args.add(defaultJava);
        }

        if (info.jvmArgs != null && !info.jvmArgs.isEmpty()) args.addAll(info.jvmArgs);

        // An explicit -cp or -classpath in the options stops the classpath property from being
        // added a second time.
        if (!hasClasspathArg(info.jvmArgs)) {
            String classpath = System.getProperty("java.class.path");
            if (classpath != null && !classpath.isEmpty()) {
                args.add("-cp");
                args.add(classpath);
            }
        }

        if (info.mainTarget != null && !info.mainTarget.isEmpty()) {
            // A -jar already among the options, where parseArguments leaves it, is not repeated.
            if (info.mainTarget.toLowerCase().endsWith(".jar")) {
                if (info.jvmArgs == null || !info.jvmArgs.contains("-jar")) args.add("-jar");
            }
            args.add(info.mainTarget);
        }

        if (info.appArgs != null) Collections.addAll(args, info.appArgs);

        return args;
    }

    /**
     * Matches the two option names exactly or followed by an equals sign, as in -cp=lib.
     */
    public static boolean hasClasspathArg(List<String> jvmArgs) {
        if (jvmArgs == null) return false;
        for (String arg : jvmArgs) {
            if (arg.equals("-cp") || arg.equals("-classpath") || arg.startsWith("-cp=") || arg.startsWith("-classpath=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes only when the token has a space or a character special to the host shell: on Windows
     * one of & | < > ^ %, on Linux, macOS or Unix a wider set including quotes, backslash and
     * globs. Any other os.name keeps only the space rule. A token already wrapped in double quotes
     * is returned unchanged.
     */
    public static String quoteArgument(String argument) {
        if (argument == null || argument.isEmpty()) return argument;

        boolean needQuote = false;

        if (argument.contains(" ")) needQuote = true;

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            if (containsAny(argument, "&|<>^%")) needQuote = true;
        }

        if (os.contains("linux") || os.contains("mac") || os.contains("unix")) {
            if (containsAny(argument, ";&|<>(){}[]$`\"'\\*?~")) needQuote = true;
        }

        // Embedded double quotes are backslash-escaped before wrapping, so a"b becomes "a\"b" when
        // quoting is needed.
        if (needQuote && !isQuoted(argument)) return "\"" + escapeQuotes(argument) + "\"";

        return argument;
    }

    private static boolean containsAny(String str, String chars) {
        for (int i = 0; i < str.length(); i++) {
            if (chars.indexOf(str.charAt(i)) >= 0) return true;
        }
        return false;
    }

    public static boolean isQuoted(String argument) {
        return argument.length() >= 2 && argument.startsWith("\"") && argument.endsWith("\"");
    }

    public static String escapeQuotes(String argument) {
        return argument.replace("\"", "\\\"");
    }

    /**
     * Options are consumed until the first token that isJvmOption rejects, which becomes
     * mainTarget; every later token, even one that looks like an option, is a program argument.
     * Example: -Xmx1g -cp lib a.B -v gives jvmArgs [-Xmx1g, -cp, lib], mainTarget a.B and appArgs
     * [-v].
     */
    public static void parseArguments(String[] rawArgs, LaunchInfo info) {
        List<String> jvmArgs = new ArrayList<>();
        List<String> appArgs = new ArrayList<>();
        boolean inAppArgs = false;

        for (int i = 0; i < rawArgs.length; i++) {
            String arg = rawArgs[i];

            if (!inAppArgs) {
                if (isJvmOption(arg)) {
                    jvmArgs.add(arg);
                    if (takesValue(arg) && i + 1 < rawArgs.length) jvmArgs.add(rawArgs[++i]);
                } else {
                    // After -jar, which takes no value here, the jar path is the first non-option
                    // and so lands in mainTarget.
                    info.mainTarget = arg;
                    inAppArgs = true;
                }
            } else appArgs.add(arg);
        }

        info.jvmArgs = jvmArgs;
        info.appArgs = appArgs.toArray(new String[0]);
    }

    /**
     * Most families match by prefix, so -Dkey=value, -Xmx512m and -XX:+Flag all count, while -cp,
     * -jar and a few others must match exactly.
     */
    public static boolean isJvmOption(String arg) {
        return arg.startsWith("-D") || arg.startsWith("-X") || arg.startsWith("-XX:") ||
                arg.equals("-cp") || arg.equals("-classpath") || arg.equals("-jar") ||
                arg.startsWith("-javaagent:") || arg.startsWith("-agentpath:") ||
                arg.startsWith("-agentlib:") || arg.equals("-server") || arg.equals("-client") ||
                arg.startsWith("-verbose") || arg.equals("-version") || arg.equals("-showversion") ||
                arg.startsWith("-ea") || arg.startsWith("-enableassertions") ||
                arg.startsWith("-da") || arg.startsWith("-disableassertions") ||
                arg.startsWith("-esa") || arg.startsWith("-enablesystemassertions") ||
                arg.startsWith("-dsa") || arg.startsWith("-disablesystemassertions");
    }

    public static boolean takesValue(String opt) {
        // Options listed here consume the following token as their value. Agent options carry
        // their value after the colon, so they take none.
        return opt.equals("-cp") || opt.equals("-classpath");
    }
}
