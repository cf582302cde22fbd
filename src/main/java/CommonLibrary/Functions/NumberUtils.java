/*
 * Integer percentage helpers; the int overloads widen to long, so part * 100 cannot overflow int.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

public class NumberUtils {

    private NumberUtils() {
        throw new CommonException("shouldn't call this");
    }

    /**
     * part * 100 / total, truncated and computed in long: percent(1, 3) is 33. A negative part
     * gives a negative percentage.
     */
    public static int percent(int part, int total) {
        return percent((long) part, (long) total);
    }

    public static int percent(long part, long total) {
        // A total of 0 throws ArithmeticException. Division truncates toward zero, so percent(-1,
        // 3) is 0 and percent(-2, 3) is -66.
        return (int) (part * 100 / total);
    }

    /**
     * Like percent, but 0 when total is 0, and kept within 0..100.
     */
    public static int percentSafe(int part, int total) {
        return percentSafe((long) part, (long) total);
    }

    public static int percentSafe(long part, long total) {
        if (total == 0)
            return 0;
        // percentSafe(5, 4) computes 125, which is clamped to 100; percentSafe(-1, 2) computes
        // -50, which is raised to 0.
        return Math.max(0, Math.min(100, percent(part, total)));
    }
}
