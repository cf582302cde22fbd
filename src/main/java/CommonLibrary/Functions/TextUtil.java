/*
 * Static text helpers for building display strings: joining arrays, lists and iterators into
 * delimited text, padding integers to fixed widths, formatting numbers, byte sizes and durations,
 * matching filters, counting lines and characters, printing with a timestamp, and searching char
 * arrays without making a String from them. The short join overloads fill in "," and the brackets
 * "[" and "]", then forward to the fullest overload. Object arrays and lists are joined through
 * joinIterator, and joinLongs goes through appendLongs. The only shared static state is the
 * formatter and two char constants, so the methods need no call order.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.Strings;

@SuppressWarnings("SpellCheckingInspection")
public class TextUtil
{
    /**
     * Shared by prefixTimestamp, which may run on several threads at once. The pattern gives month,
     * day and a 24-hour clock, with no year.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final char newlineChar = '\n', carriageReturnChar = '\r';

    /**
     * Every member is static; building an instance always throws CommonException.
     */
    public TextUtil() { throw new CommonException("shouldn't call this"); }

    /** A String of values in the int array joined by commas: {1, 2, 3} -> "[1,2,3]". */
    public static String joinInts(int[] nums) { return joinInts(nums, ","); }
    /** A String of values in the int array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinInts(int[] nums, String delimiter) { return joinInts(nums, delimiter, "[", "]"); }
    /** A String of values in the int array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinInts(int[] nums, String delimiter, String start, String end) {
        // Passing null names makes the full overload print bare numbers with no "name = " labels.
        return joinInts(nums, delimiter, start, end, null);
    }
    /** A String of values in the int array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinInts(int[] nums, String delimiter, String start, String end, String[] names) {
        // When names is given, it must have at least as many entries as nums, or indexing it
        // throws. Example: {1, 2}, names {"a", "b"}, delimiter ", " gives "[a = 1, b = 2]".
        StringBuilder output = new StringBuilder();
        int i = 0;
        var nameIsNull = names == null;
        // The first element is written without a leading delimiter, and the loop below starts
        // after it. An empty array gives just start + end, e.g. "[]".
        if (nums.length > 0)
        {
            if (nameIsNull)
            {
                output.append(nums[i]);
            }
            else
                output.append(names[i]).append(" = ").append(nums[i]);
            i++;
        }
        for ( ; i<nums.length; i++)
        {
            if (nameIsNull)
                output.append(delimiter).append(nums[i]);
            else
                output.append(delimiter).append(names[i]).append(" = ").append(nums[i]);
        }
        // start and end are added here and are not part of output, so they can be any text,
        // including "".
        return start + output + end;
    }
    /** A String of values in the byte array joined by commas: {1, 2, 3} -> "[1,2,3]". */
    public static String joinBytes(byte[] nums) { return joinBytes(nums, ","); }
    /** A String of values in the byte array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinBytes(byte[] nums, String delimiter) {
        return joinBytes(nums, delimiter, "[", "]");
    }
    /** A String of values in the byte array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinBytes(byte[] nums, String delimiter, String start, String end) {
        // Null names selects the unlabelled branch in the next overload.
        return joinBytes(nums, delimiter, start, end, null);
    }
    /** A String of values in the byte array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinBytes(byte[] nums, String delimiter, String start, String end, String[] names) {
        StringBuilder output = new StringBuilder();
        int i = 0;
        var nameIsNull = names == null;
        if (nums.length > 0)
        {
            if (nameIsNull)
            {
                output.append(nums[i]);
            }
            else
                output = new StringBuilder(names[i] + " = " + output + nums[i]);
            i++;
        }
        for ( ; i<nums.length; i++)
        {
            if (nameIsNull)
                output.append(delimiter).append(nums[i]);
            else
                output.append(delimiter).append(names[i]).append(" = ").append(nums[i]);
        }
        // Bytes print as signed decimals, so a byte of 0xFF prints as -1.
        return start + output + end;
    }

    /** The bytes from {@code start} to {@code end}, each followed by {@code delimiter}: {1, 2, 3}, ",", 0, 3 -> "[1,2,3,]". */
    public static String joinBytesRange(byte[] nums, String delimiter, int start, int end)
    {
        StringBuilder output = new StringBuilder();
        // The index range is half-open: start is included and end is not. end must not exceed
        // nums.length, or the loop throws ArrayIndexOutOfBoundsException.
        appendBytesRange(output, nums, delimiter, start, end);
        return output.toString();
    }
    public static void appendBytesRange(StringBuilder builder, byte[] nums, String delimiter, int start, int end)
    {
        builder.append("[");
        for (int i = start; i<end; i++)
        {
            // Each value, including the last, is followed by the delimiter, unlike the other join
            // methods, which only put it between values.
            builder.append(nums[i]).append(delimiter);
        }
        builder.append("]");
    }

    /** A String of values in the long array joined by commas: {1, 2, 3} -> "[1,2,3]". */
    public static String joinLongs(long[] nums) { return joinLongs(nums, ","); }
    /** Appends the values in the long array joined by commas: {1, 2, 3} -> "[1,2,3]". */
    public static void appendLongs(StringBuilder builder, long[] nums) { appendLongs(builder, nums, ","); }
    /** A String of values in the long array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinLongs(long[] nums, String delimiter) {
        return joinLongs(nums, delimiter, "[", "]");
    }
    /** Appends the values in the long array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static void appendLongs(StringBuilder builder, long[] nums, String delimiter) {
        appendLongs(builder, nums, delimiter, "[", "]");
    }

    /**
     * Writes into the caller's builder instead of returning a String, so several arrays can share
     * one buffer. Example: {4, 5}, "-", "<", ">" appends "<4-5>"; an empty array appends "<>".
     */
    public static void appendLongs(StringBuilder builder, long[] nums, String delimiter, String start, String end)
    {
        builder.append(start);
        if (nums.length > 0)
            builder.append(nums[0]);
        // The loop starts at 1 because index 0, if present, was written above without a delimiter.
        for (int i = 1; i < nums.length; i++)
        {
            builder.append(delimiter);
            builder.append(nums[i]);
        }
        builder.append(end);
    }

    public static String joinLongs(long[] nums, String delimiter, String start, String end)
    {
        StringBuilder output = new StringBuilder();
        // A fresh builder is filled through appendLongs, so both paths give identical text.
        appendLongs(output, nums, delimiter, start, end);
        return output.toString();
    }
    /** A String of values in the Object array joined by commas: {1, 2, 3} -> "[1,2,3]". */
    public static String joinObjects(Object[] objects) { return joinObjects(objects, ","); }
    /** A String of values in the Object array joined by {@code delimiter}: {1, 2, 3} -> "[1,2,3]". */
    public static String joinObjects(Object[] objects, String delimiter) {
        return joinObjects(objects, delimiter, "[", "]");
    }
    /**
     * A String of values in the Object array joined by {@code delimiter},
     * wrapped in {@code start} and {@code end}: {1, 2, 3} -> "[1,2,3]".
     * Uses Object's toString method to convert to String.
     */
    public static String joinObjects(Object[] objects, String delimiter, String start, String end)
    {
        // List.of rejects null elements with a NullPointerException, so the array must contain no
        // nulls, unlike the list and iterator paths.
        return joinIterator(List.of(objects).iterator(), delimiter, start, end);
    }

    /**
     * A String of values in the Object array joined by {@code delimiter},
     * wrapped in {@code start} and {@code end}: {1, 2, 3} -> "[1,2,3]".
     * Values whose text equals the text of {@code mark} are put in square brackets.
     * Uses Object's toString method to convert to String.
     */
    public static String joinObjectsMarkingMatch(Object[] objects, String delimiter, String start, String end,
                                                 Object mark)
    {
        StringBuilder output = new StringBuilder();
        // Neither mark nor any element may be null, since toString is called on each. Example:
        // {1, 2, 3} with mark 2 -> "[1,[2],3]".
        String markText = mark.toString();
        int i = 0;
        if (objects.length > 0)
        {
            String text = objects[i].toString();
            if (text.equals(markText))
                output.append("[").append(text).append("]");
            else
                output.append(objects[i].toString());
            i++;
        }
        for ( ; i<objects.length; i++)
        {
            // Values are compared by their toString text, so the Integer 2 and the String "2" both
            // match a mark of 2.
            if (objects[i].toString().equals(markText))
                output.append(delimiter).append("[").append(objects[i].toString()).append("]");
            else
                output.append(delimiter).append(objects[i].toString());
        }
        return start + output + end;
    }

    public static <T> String joinList(List<T> list)
    {
        return joinList(list, ",");
    }
    public static <T> String joinList(List<T> list, String delimiter)
    {
        return joinList(list, delimiter, "[", "]");
    }
    public static <T> String joinList(List<T> list, String delimiter, String begin, String end)
    {
        // The list's elements must allow toString; nulls come out as "null" through
        // StringBuilder.append.
        return joinIterator(list.iterator(), delimiter, begin, end);
    }

    public static <T> String joinIterator(Iterator<T> iterator)
    {
        return joinIterator(iterator, ",");
    }
    public static <T> String joinIterator(Iterator<T> iterator, String delimiter)
    {
        return joinIterator(iterator, delimiter, "[", "]");
    }
    public static <T> String joinIterator(Iterator<T> iterator, String delimiter, String begin, String end)
    {
        // Consumes the iterator, so it cannot be reused afterwards. Each element is added through
        // StringBuilder.append(Object), which writes "null" for a null element.
        StringBuilder output = new StringBuilder();
        // The first element goes in without a delimiter, and every later one gets a delimiter in
        // front. No elements gives begin + end.
        if (iterator.hasNext())
            output.append(iterator.next());
        while (iterator.hasNext())
        {
            output.append(delimiter).append(iterator.next());
        }
        return begin + output + end;
    }
    public static String padLeftThree(int num)
    {
        // Negative numbers pass the first check, so -5 becomes "  -5". Numbers of three or more
        // digits come back unpadded, so the width is three only for 0..999.
        if (num <= 9)
            return "  " + num;
        else
        if (num <= 99)
            return " " + num;
        return num+"";
    }
    public static String padRightThree(int num)
    {
        // Pads on the right instead: 7 -> "7  ", 42 -> "42 ". The same rule for negative and large
        // values applies.
        if (num <= 9)
            return num + "  ";
        else
        if (num <= 99)
            return num + " ";
        return num+"";
    }
    public static String padRightSeven(int num)
    {
        // Each step adds one digit and removes one space, so 0..9999999 fills seven columns: 123
        // -> "123    ".
        if (num <= 9)
            return num + "      ";
        else
        if (num <= 99)
            return num + "     ";
        else
        if (num <= 999)
            return num + "    ";
        else
        if (num <= 9999)
            return num + "   ";
        else
        if (num <= 99999)
            return num + "  ";
        else
        if (num <= 999999)
            return num + " ";
        return num+"";
    }
    public static String padLeftSeven(int num) {
        return padLeftSeven(num, "", "");
    }

    public static String padLeftSeven(int num, String preFix, String postFix)
    {
        // preFix and postFix wrap the padded number, so padLeftSeven(42, "(", ")") gives "(
        // 42)". The padding sits inside preFix.
        if (num <= 9)
            return preFix + "      " + num + postFix;
        else
        if (num <= 99)
            return preFix + "     " + num + postFix;
        else
        if (num <= 999)
            return preFix + "    " + num + postFix;
        else
        if (num <= 9999)
            return preFix + "   " + num + postFix;
        else
        if (num <= 99999)
            return preFix + "  " + num + postFix;
        else
        if (num <= 999999)
            return preFix + " " + num + postFix;
        return preFix + num + postFix;
    }
    public static String padRightTo(String str, int alignPoint)
    {
        // Equal length is allowed and returns str unchanged. Only a longer string throws.
        if (str.length() > alignPoint) throw new IllegalArgumentException("cannot align since string exceeds alignpoint");
        return str + " ".repeat(alignPoint - str.length());
    }

    public static DecimalFormat twoDecimalFormat()
    {
        // US locale gives ',' for grouping and '.' for decimals, and exactly two fraction digits:
        // 1234.5 -> "1,234.50". Each call builds a new instance.
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format;
    }
    public static DecimalFormat wholeNumberFormat()
    {
        return numberFormat(false);
    }
    public static DecimalFormat numberFormat(boolean includeDecimals)
    {
        // The flag only picks the locale, and with it the grouping separator: true gives 1234567
        // -> "1.234.567" (German), false gives "1,234,567" (US). Fraction digits are capped at
        // zero, so values are rounded to whole numbers.
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(includeDecimals ? Locale.GERMAN : Locale.US);
        format.setMaximumFractionDigits(0);
        format.setMinimumFractionDigits(0);
        return format;
    }
    public static String groupThousands(long number)
    {
        // The sign is removed so that grouping runs on digits only, then added back after the
        // reversal.
        boolean negative = number < 0;
        String digits = Long.toString(negative ? -number : number);
        // The capacity covers the digits, one separator per three digits and the sign, e.g. 7 + 2
        // + 1 = 10 for 1234567.
        int size = digits.length() + digits.length() / 3 + 1;
        StringBuilder out = new StringBuilder(size);
        int counter = 0;
        // Digits are walked from the right, and a '.' is added after every third digit except at
        // the front. 1234567 builds "765.432.1-" for a negative value or "765.432.1" otherwise,
        // and the reversal below turns that into "1.234.567".
        for (int index = digits.length()-1; index >= 0; index--)
        {
            out.append(digits.charAt(index));
            counter++;
            if (counter % 3 == 0 && index > 0)
                out.append('.');
        }
        if (negative)
            out.append('-');
        return out.reverse().toString();
    }

    public static String formatMinutesSeconds(int a_seconds)
    {
        // Zero and negative inputs are clamped to one second, so 0 shows as "00:01". Example: 125
        // gives minutes 2 and seconds 5, which yields "02:05". Minutes are not capped at 59, so
        // 3600 gives "60:00".
        if (a_seconds < 1) a_seconds = 1;
        int minutes = a_seconds / 60;
        int seconds = a_seconds % 60;
        String prefix;
        if (minutes < 10)
            prefix = "0" + minutes + ":";
        else
            prefix = minutes + ":";
        if (seconds < 10)
            return prefix + "0" + seconds;
        return prefix + seconds;
    }

    public static String wrapInBoldHtml(String input) {
        return "<html><b>" + input + "</b></html>";
    }

    public static boolean doesNotMatch(String input, String filter,
                                          Pattern pattern) {
        try {
            // A PatternSyntaxException thrown through matchesFilter is treated as "does not match"
            // and returns true.
            return !matchesFilter(input, filter, pattern);
        } catch (PatternSyntaxException err) {
            return true;
        }
    }
    public static boolean matchesFilter(String input, String filter, Pattern pattern)
    {
        // An empty or null filter matches everything, even a null input.
        if (filter == null || filter.isEmpty())
            return true;
        if (input == null)
            return false;
        // A case-insensitive plain substring test runs first. The regex is only used when that
        // fails and a pattern was given, and it uses find, so a match anywhere in input is enough.
        if (Strings.CI.contains(input, filter))
            return true;
        if (pattern != null)
            return pattern.matcher(input).find();
        return false;
    }
    public static String formatByteSize(long size) {
        // Units are decimal (powers of 1000). Each cut-off is one below the next power of 1000, so
        // 999 already reaches the KB branch and prints "1 KB". Values from 999999999999999 upward
        // throw.
        if (size < 999)
            return size + " Bytes";
        else if (size < 999999)
            return formatDecimal(size / 1000f) + " KB";
        else if (size < 999999999)
            return formatDecimal(size / 1000000f) + " MB";
        else if (size < 999999999999L)
            return formatDecimal(size / 1000000000f) + " GB";
        else if (size < 999999999999999L)
            return formatDecimal(size / 1000000000000f) + " TB";
        else
            throw new IllegalArgumentException("Too big a number " + size);
    }
    public static String formatByteRate(long rate) {
        // Uses the same decimal thresholds as formatByteSize, with "/S" suffixes: 2500 -> "2.5
        // KB/S".
        if (rate < 999)
            return rate + " B/S";
        else if (rate < 999999)
            return formatDecimal(rate / 1000f) + " KB/S";
        else if (rate < 999999999)
            return formatDecimal(rate / 1000000f) + " MB/S";
        else if (rate < 999999999999L)
            return formatDecimal(rate / 1000000000f) + " GB/S";
        else if (rate < 999999999999999L)
            return formatDecimal(rate / 1000000000000f) + " TB/S";
        else
            throw new IllegalArgumentException("Too big a number " + rate);
    }
    private static String formatDecimal(float number) {
        // A new instance per call, because DecimalFormat keeps mutable state and is not meant for
        // concurrent use. "#0.##" keeps at most two decimals. The replace turns a locale's ','
        // decimal separator into '.', so 1.5 shows as "1.5" in any default locale.
        return new DecimalFormat("#0.##").format(number).replace(',', '.');
    }
    public static boolean isBlankOrNull(String value)
    {
        if (value == null)
            return true;
        return value.isBlank();
    }
    public static boolean isWhitespace(char c) {
        // Besides line breaks, only space, tab and the byte-order mark U+FEFF count. Other Unicode
        // spaces do not.
        return isLineBreak(c) || c == ' ' || c == '\t' || c == '\ufeff';
    }
    public static boolean isLineBreak(char c) {
        return c == newlineChar || c == carriageReturnChar;
    }
    public static int countLines(String a_input)
    {
        return countLines(new StringReader(a_input));
    }
    public static int countLines(Reader a_reader)
    {
        int lines = 0;
        // readLine counts a last line even without a terminator, so "a\nb" gives 2, "a\n" gives 1
        // and "" gives 0. An IOException from the reader is reported as -1 instead of being
        // thrown.
        LineNumberReader reader = new LineNumberReader(a_reader);
        try
        {
            while (reader.readLine() != null) lines++;
            return lines;
        } catch (IOException e)
        {
            return -1;
        }
    }
    public static boolean allTrimmed(ArrayList<String> strings)
    {
        // An empty list returns true. A null element throws in isTrimmed.
        for (String string: strings)
        {
            if (!isTrimmed(string))
                return false;
        }
        return true;
    }

    /**
     * Check if line is trimmed on both sides
     * @param line line to check
     * @return whether line is trimmed
     */
    public static boolean isTrimmed(String line) {
        // String.trim strips every character at or below ' ', so control characters at either end
        // also make a line count as untrimmed.
        return line.trim().equals(line);
    }
    public static boolean isInteger(String string) {
        try {
            // A null or empty string raises NumberFormatException here and so returns false. "+5"
            // is accepted, " 5" is not, and values outside int range are rejected.
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    public static void printTimestamped(String message, PrintStream stream)
    {
        stream.println(prefixTimestamp(message));
    }
    public static void printLineTimestamped(String line) {
        printTimestamped(line, System.out);
    }
    public static void printWithException(String string, Exception err)
    {
        // The exception is appended through its toString, which gives its class and message but no
        // stack trace.
        printTimestamped(string + "\r\n" + err, System.out);
    }

    public static int countChar(String string, char c)
    {
        int count = 0;
        for (char val: string.toCharArray())
        {
            if (val == c)
            {
                count++;
            }
        }
        return count;
    }

    public static String prefixTimestamp(String line) {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // The Date is only used to get an Instant for the formatter, which applies the system
        // default zone. Example output: "03/07 14:05:09 message".
        return timestampFormat.format(date.toInstant()) + " " + line;
    }

    public static String substringAfterLast(String line, String substring)
    {
        // Skips the whole last match: "a::b::c", "::" -> "c". If substring is absent, the whole
        // line comes back.
        int index = line.lastIndexOf(substring);
        return index < 0 ? line : line.substring(index + substring.length());
    }
    public static String substringBeforeFirst(String line, String substring)
    {
        // indexOf returns -1 when substring is absent, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException, so callers must be sure it occurs. The text before its
        // first occurrence is returned: "a::b::c", "::" -> "a".
        return line.substring(0, line.indexOf(substring));
    }
    // Naive search for string at every position of charArray.
    public static boolean containsChars(char[] charArray, String string) {
        // The empty string is found in any array. The comparison is case-sensitive and char by
        // char, which lets InputValidator.isStrongPassword scan a password array without turning
        // it into a String.
        if (string.isEmpty())
            return true;
        if (charArray.length < string.length())
            return false;
        // The last start position is length minus pattern length, so the inner loop never reads
        // past the array. Example: "ab12345" and "1234" match at i = 2.
        for (int i = 0; i<=charArray.length - string.length(); i++) {
            boolean found = true;
            for (int j = 0; j<string.length(); j++) {
                if (charArray[i + j] != string.charAt(j)) {
                    found = false;
                    break;
                }
            }
            if (found) return true;
        }
        return false;
    }
    public static boolean hasUppercase(char[] charArray) {
        if (charArray == null) return false;
        for (char letter: charArray)
        {
            // Character.isUpperCase accepts any Unicode uppercase letter, not only A..Z.
            if (Character.isUpperCase(letter)) return true;
        }
        return false;
    }

    public static String formatDuration(final Duration duration) {
        if (duration == null) return "N/A";
        if (duration.isZero()) return "0 seconds";
        // Negative durations are shown by their magnitude. Only the largest non-zero unit is
        // shown, and it is truncated: 90 minutes gives "1 hour", and 36 hours gives "1 day".
        Duration positiveDuration = duration.abs();
        long days = positiveDuration.toDays();
        if (days > 0) {
            // More than 1000 days is shown as "infinite" instead of a count.
            if (days > 1000) return "infinite";
            return pluralizeUnit(days, "day");
        }
        long hours = positiveDuration.toHours();
        if (hours > 0) return pluralizeUnit(hours, "hour");
        long minutes = positiveDuration.toMinutes();
        if (minutes > 0) return pluralizeUnit(minutes, "minute");
        long seconds = positiveDuration.toSeconds();
        if (seconds > 0) return pluralizeUnit(seconds, "second");
        long millis = positiveDuration.toMillis();
        if (millis > 0) return pluralizeUnit(millis, "millisecond");
        long nanos = positiveDuration.toNanos();
        // Reached only for durations under one millisecond, which are shown in nanoseconds, e.g.
        // "500 nanoseconds".
        return pluralizeUnit(nanos, "nanosecond");
    }
    private static String pluralizeUnit(final long value, final String unit) {
        // Only exactly 1 stays singular, so 0 and 2 both get an "s".
        return value + " " + unit + (value == 1 ? "" : "s");
    }
    public static String formatFileSize(final long bytes) {
        // Unlike formatByteSize, units here are binary (powers of 1024): 1536 -> "1.5 KB".
        // String.format uses the default locale, so the decimal separator can be ','. Every value
        // of a gigabyte or more is shown in GB with two decimals, and negative sizes give "N/A".
        if (bytes < 0) return "N/A";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
