/*
 * Logging contract whose default methods format one line and pass it to log, so implementations
 * only handle raw lines, throwables and child loggers.
 */
package CommonLibrary.logging;

import java.io.IOException;
import java.nio.file.Path;

public interface Logger extends AutoCloseable {
    boolean isEnabled();

    Path getPath();

    void log(String message);

    void logThrowable(Throwable t);

    void logWithCause(String what, Throwable t);

    default void logTagged(String tag, String level, String message) {
        // Example: tag net, level warn and message x give [net] [warn]: x.
        this.log("[" + tag + "] [" + level + "]: " + message);
    }

    default void logLevel(LogLevel level, String action, LogField... fields) {
        StringBuilder message = new StringBuilder();
        // Line shape: [LEVEL] action key=value ..., with the fields in argument order.
        message.append('[').append(level).append("] ").append(action);

        for (LogField field : fields) {
            String key = field.getKey();
            String value = field.getValue();
            message.append(' ').append(key).append('=').append(value);
        }

        this.log(message.toString());
    }

    /**
     * Returns before building any text when disabled. isForServer replaces level with event, and
     * the line reads [tag] [level]: event=message type=<action> key=value ...
     */
    default void logEvent(String tag, String level, String eventName, String action, boolean isForServer, LogField... fields) {
        if (!this.isEnabled()) {
            return;
        }

        String finalLevel = isForServer ? "event" : level;
        StringBuilder message = new StringBuilder();

        message.append("event=message type=").append(action);
        for (LogField field : fields) {
            String key = field.getKey();
            String value = field.getValue();
            message.append(' ').append(key).append('=').append(value);
        }
        this.logTagged(tag, finalLevel, message.toString());
    }

    Logger createChild(String name) throws IOException;


    @Override
    void close();
}
