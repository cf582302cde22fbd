/*
 * Four severity constants with codes 0 to 3 passed to ByteEnum; toString gives the label that
 * Logger.logLevel places in brackets, e.g. [WARNING].
 */
package CommonLibrary.logging;

import CommonLibrary.ByteEnum;

public final class LogLevel extends ByteEnum<LogLevel> {
    public static final LogLevel DEBUG = new LogLevel(0, "DEBUG");
    public static final LogLevel INFO = new LogLevel(1, "INFO");
    public static final LogLevel WARNING = new LogLevel(2, "WARNING");
    public static final LogLevel ERROR = new LogLevel(3, "ERROR");

    private final String label;

    private LogLevel(int code, String label) {
        super(code);
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
