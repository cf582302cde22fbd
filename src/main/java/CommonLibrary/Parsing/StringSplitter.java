package CommonLibrary.Parsing;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitter {

    private static final String WHITESPACE = " \t\n\u000B\f\r";

    private StringSplitter() {
    }

    public static List<String> splitChar(String text, char delimiter) {
        ArrayList<String> result = new ArrayList<>();
        int start = 0;
        int index = text.indexOf(delimiter);
        while (index >= 0) {
            result.add(text.substring(start, index));
            start = index + 1;
            index = text.indexOf(delimiter, start);
        }
        result.add(text.substring(start));
        return result;
    }

    public static List<String> splitCharTrimmed(String text, char delimiter) {
        return trimTrailingEmpty(splitChar(text, delimiter));
    }

    public static List<String> splitAny(String text, String delimiters) {
        ArrayList<String> result = new ArrayList<>();
        int length = text.length();
        int start = 0;
        int index = 0;
        while (index < length) {
            char ch = text.charAt(index);
            if (delimiters.indexOf(ch) < 0) {
                index++;
                continue;
            }
            result.add(text.substring(start, index));
            start = skipDelimiters(text, index, delimiters);
            index = start;
        }
        result.add(text.substring(start));
        return trimTrailingEmpty(result);
    }

    public static List<String> splitWhitespace(String text) {
        return splitAny(text, WHITESPACE);
    }

    public static String firstWord(String text) {
        int index = 0;
        int length = text.length();
        while (index < length && !isWhitespace(text.charAt(index))) {
            index++;
        }
        return text.substring(0, index);
    }

    public static List<String> splitLines(String text) {
        ArrayList<String> result = new ArrayList<>();
        int length = text.length();
        int start = 0;
        int index = 0;
        while (index < length) {
            char ch = text.charAt(index);
            if (!isLineBreak(ch)) {
                index++;
                continue;
            }
            result.add(text.substring(start, index));
            boolean crlf = (ch == '\r') && (index + 1 < length) && (text.charAt(index + 1) == '\n');
            index += crlf ? 2 : 1;
            start = index;
        }
        result.add(text.substring(start));
        return trimTrailingEmpty(result);
    }

    public static boolean isWhitespace(char ch) {
        return WHITESPACE.indexOf(ch) >= 0;
    }

    private static boolean isLineBreak(char ch) {
        return ch == '\n'
            || ch == '\u000B'
            || ch == '\f'
            || ch == '\r'
            || ch == '\u0085'
            || ch == '\u2028'
            || ch == '\u2029';
    }

    private static int skipDelimiters(String text, int start, String delimiters) {
        int length = text.length();
        int index = start;
        while (index < length && delimiters.indexOf(text.charAt(index)) >= 0) {
            index++;
        }
        return index;
    }

    private static List<String> trimTrailingEmpty(List<String> result) {
        if (result.size() == 1) {
            return result;
        }
        while (!result.isEmpty() && result.getLast().isEmpty()) {
            result.removeLast();
        }
        return result;
    }
}
