/*
 * Scans the pattern once, left to right. Text between placeholders is copied, and each placeholder
 * is replaced by its argument or by a plural form chosen by the rule.
 */
package localization.format;

import CommonLibrary.Exceptions.CommonException;

/**
 * Fills message patterns: {@code {n}} becomes argument n and {@code {n|form|form...}} becomes the
 * form the plural rule picks for argument n, so "{0} {0|file|files}" with 3 gives "3 files".
 */
public final class MessageFormatter {

    private MessageFormatter() { throw new CommonException("shouldn't call this"); }

    public static String format(String pattern, PluralRule rule, Object... args) {
        StringBuilder result = new StringBuilder();
        int done = 0;
        // Each new search starts after the last closing brace handled.
        for (int open = pattern.indexOf('{'); open >= 0; open = pattern.indexOf('{', done)) {
            int close = pattern.indexOf('}', open);
            // An opening brace with no closing brace ends the scan, and the rest of the pattern is
            // copied as it is.
            if (close < 0)
                break;
            // The limit of -1 keeps empty forms, so "{0|}" splits into two parts.
            String[] parts = pattern.substring(open + 1, close).split("\\|", -1);
            // The index must be a number within args; otherwise NumberFormatException or
            // ArrayIndexOutOfBoundsException is thrown.
            Object arg = args[Integer.parseInt(parts[0].trim())];
            result.append(pattern, done, open);
            // A rule index past the given forms takes the last form.
            if (parts.length == 1)
                result.append(arg);
            else
                result.append(parts[1 + Math.min(rule.select(((Number) arg).doubleValue()), parts.length - 2)]);
            done = close + 1;
        }
        return result.append(pattern.substring(done)).toString();
    }
}
