/*
 * Writes log lines to a UTF-8 file and, in developer mode, echoes them to standard output. The
 * path constructor creates the parent directories and opens the file through
 * Files.newBufferedWriter, which replaces any existing content; the no-argument constructor leaves
 * only the console echo. Each log method is synchronized. It prints the text with a [log] prefix
 * and no timestamp to the console, then writes a LocalDateTime-prefixed line to the file and
 * flushes at once.
 */
package CommonLibrary.logging;

import CommonLibrary.Functions.SystemUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FileLogger implements Logger {
    private final PrintWriter writer;
    private final boolean echoToConsole;
    /**
     * Null for a console-only logger; createSiblingLogger checks it and then returns another
     * console-only logger.
     */
    private Path path;

    public FileLogger(Path path) throws IOException {
        this.path = path;
        Files.createDirectories(path.getParent());
        BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
        this.writer = new PrintWriter(writer);
        this.echoToConsole = SystemUtil.isDeveloperMode();
    }

    public FileLogger() {
        this.echoToConsole = SystemUtil.isDeveloperMode();
        this.writer = null;
    }

    @Override
    public boolean isEnabled() {
        // False only when there is no file and developer mode was off at construction, which lets
        // Logger.logEvent skip building messages.
        return this.echoToConsole || this.writer != null;
    }

    @Override
    public Path getPath() {
        return this.path;
    }

    @Override
    public synchronized void log(String message) {
        if (this.echoToConsole) {
            System.out.println("[log] " + message);
        }
        if (this.writer != null) {
            message = LocalDateTime.now() + " " + message;
            this.writer.println(message);
            this.writer.flush();
        }
    }

    @Override
    public synchronized void logThrowable(Throwable t) {
        String message = ExceptionUtils.getStackTrace(t);
        if (this.echoToConsole) {
            System.out.println("[log] " + message);
        }
        if (this.writer != null) {
            message = LocalDateTime.now() + " " + message;
            this.writer.println(message);
            this.writer.flush();
        }
    }

    @Override
    public synchronized void logWithCause(String what, Throwable t) {
        String message = what + " " + ExceptionUtils.getStackTrace(t);
        if (this.echoToConsole) {
            System.out.println("[log] " + message);
        }
        if (this.writer != null) {
            message = LocalDateTime.now() + " " + message;
            this.writer.println(message);
            this.writer.flush();
        }
    }

    public FileLogger createSiblingLogger(String fileName) throws IOException {
        if (this.path == null) {
            return new FileLogger();
        }
        // resolveSibling keeps the directory and swaps the file name: logs/main.log with net.log
        // gives logs/net.log.
        Path newPath = this.path.resolveSibling(fileName);
        return new FileLogger(newPath);
    }

    @Override
    public void close() {
        if (this.writer != null) {
            this.writer.close();
        }
    }

    /**
     * An IOException from creating the directories or the file yields a console-only logger
     * instead of propagating.
     */
    public static FileLogger open(Path path) {
        try {
            return new FileLogger(path);
        } catch (IOException e) {
            return new FileLogger();
        }
    }

    @Override
    public Logger createChild(String name) throws IOException {
        return this.createSiblingLogger(name);
    }
}
