/*
 * Writes through a FileLogger and a child logger into a temp directory, then reads the files back
 * to check the layout of level lines, event lines and the child's separate file.
 */
package CommonLibrary.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {

    @Test
    void writesFieldsEventsAndChildFiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("main.log");
        // Both loggers are closed at the end of this block, and the files are read only after
        // that.
        try (var logger = new FileLogger(file); var child = logger.createChild("child.log")) {
            logger.logLevel(LogLevel.INFO, "action", LogField.of("k", "v"), LogField.of("n", 5), LogField.of("b", true));
            logger.logEvent("net", "info", "ignored", "login", true, LogField.of("user", "ann"));
            child.log("from child");
        }
        var lines = Files.readAllLines(file);
        // endsWith skips the start of the line, whose content is not pinned, and the fields follow
        // in argument order as key=value.
        assertTrue(lines.get(0).endsWith(" [INFO] action k=v n=5 b=true"), lines.get(0));
        // The "info" and "ignored" arguments do not appear in the expected line, while "login"
        // shows up as type=login with the user field after it.
        assertTrue(lines.get(1).endsWith(" [net] [event]: event=message type=login user=ann"), lines.get(1));
        assertTrue(Files.readString(dir.resolve("child.log")).contains(" from child"));
    }
}
