/*
 * Holds a line of text, with each tab and newline widened to two spaces, and its tokens split on
 * any character of a delimiter set that defaults to whitespace and comma. Tokens are numbered from
 * 1 by tokenAt and tokenRange. Strings built from tokens are rejoined with the first delimiter
 * character. Splitting and key=value parsing throw PartialParseException carrying the fragment at
 * fault, and equality and hashing depend on the text alone.
 */
package CommonLibrary.Parsing;

import CommonLibrary.Functions.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.StringTokenizer;

public class TokenString implements Iterable<String> {

    private static final String MISSING_KEY_MESSAGE = "missing key";
    private static final String NO_FIRST_TOKEN_MESSAGE = "string doesn't have a first token";
    private static final String MISSING_EQUALS_MESSAGE = "missing =";
    private static final String NEED_BEFORE_MESSAGE = "need something before '";
    private static final String NEED_AFTER_MESSAGE = "need something after '";
    protected String text;
    /**
     * Never holds empty tokens, since StringTokenizer skips runs of delimiters: "a,,b" gives a and
     * b.
     */
    protected ArrayList<String> tokens;
    /**
     * First character of the delimiter set, used to rejoin tokens.
     */
    protected char delimiter;

    public TokenString(String text) {
        this(text, " \t\n\r\f,");
    }

    public TokenString(String text, String delimiter) {
        tokenize(text, delimiter);
    }

    /**
     * Keeps the list given and joins it with the whole delimiter string. Only the first character
     * of that string is used for later joins, and this text is not widened.
     */
    public TokenString(ArrayList<String> tokens, String delimiter) {
        this.tokens = tokens;
        this.text = String.join(delimiter, tokens);
        this.delimiter = delimiter.charAt(0);
    }

    /**
     * For "x=1,\ty" the text becomes "x=1,  y" and the tokens are "x=1" and "y".
     */
    protected void tokenize(String text, String delimiter) {
        this.delimiter = delimiter.charAt(0);
        StringBuilder widened = new StringBuilder(text);
        int length = text.length();
        // tabs and newlines become two spaces
        for (int i = 0; i < length; i++) {
            char c = widened.charAt(i);
            // Each tab or newline becomes two spaces, and i and length move past the inserted
            // character. For "a\tb" the text becomes "a  b". CR is left as it is.
            if ((c == '\t') || (c == '\n')) {
                widened.replace(i, i + 1, "  ");
                length += 1;
                i++;
            }
        }
        this.text = widened.toString();
        ArrayList<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(this.text, delimiter);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        this.tokens = tokens;
    }

    public String firstToken() {
        if ( tokens.isEmpty())
            throw new IllegalArgumentException(NO_FIRST_TOKEN_MESSAGE);
        return tokens.getFirst();
    }

    public String lastToken() {
        if (tokens.isEmpty())
            throw new IllegalArgumentException("string doesn't have a last token");
        return tokens.getLast();
    }

    /**
     * For tokens a, b, c this gives "b c". The result is re-tokenized with the default set, and
     * zero or one token gives an empty string.
     */
    public TokenString withoutFirstToken() {
        StringBuilder builder = new StringBuilder();
        if (tokens.size() <= 1)
            return new TokenString(builder.toString());
        for (int index = 1; index < tokens.size(); index++)
            builder.append(tokens.get(index)).append(delimiter);
        return new TokenString(builder.substring(0, builder.length() - 1));
    }

    public TokenString withoutLastToken() {
        StringBuilder builder = new StringBuilder();
        if (tokens.size() <= 1) // no token remaining
            return new TokenString(builder.toString());
        for (int index = 0; index < tokens.size() - 1; index++)
            builder.append(tokens.get(index)).append(delimiter);
        return new TokenString(builder.substring(0, builder.length() - 1));
    }

    public String tokensFrom(int firstToken) {
        return tokenRange(firstToken, tokenCount());
    }

    /**
     * Both ends are 1-based and inclusive: for a b c d, tokenRange(2, 3) gives "b c". A firstToken
     * below 1 fails on the list index. An empty string gives the range 1 to 0, which is rejected
     * as start after end.
     */
    public String tokenRange(int firstToken, int lastToken) {
        StringBuilder builder = new StringBuilder();
        if (lastToken > tokens.size())
            throw new IllegalArgumentException("not enough tokens"
                + " endtoken: " + lastToken
                + " numberoftokens: " + tokenCount());
        if (lastToken < firstToken)
            throw new IllegalArgumentException("Start token [" + firstToken +
                "] is after end token [" + lastToken + "]");
        for (int index = firstToken; index <= lastToken; index++)
            builder.append(tokens.get(index - 1)).append(delimiter);
        return builder.substring(0, builder.length() - 1);
    }

    public ArrayList<String> getTokens() {
        return tokens;
    }

    /**
     * Here startToken is a 0-based list index, unlike tokenAt. Tokens keep their order, and
     * duplicates are kept.
     */
    public ArrayList<String> tokensNotInFrom(ArrayList<String> list, int startToken) {
        ArrayList<String> result = new ArrayList<>();
        for (int index = startToken; index < tokenCount(); index++) {
            String aToken = tokens.get(index);
            boolean found = false;
            for (String bToken : list)
                if (aToken.equals(bToken))
                { found = true;
                    break;
                }
            if (!found)
                result.add(aToken);
        }
        return result;
    }

    public ArrayList<String> tokensNotIn(ArrayList<String> list) {
        return tokensNotInFrom(list, 0);
    }

    public int tokenCount() {
        return tokens.size();
    }

    /**
     * Returns the 1-based number of the first token containing the string.
     */
    public int tokenIndexContaining(String string) {
        for (int index = 0; index < tokens.size(); index++)
            if (tokens.get(index).contains(string))
                return index + 1;
        throw new IllegalArgumentException(string + " is not contained in a token ");
    }

    /**
     * A 0-based index with -1 when absent, whereas positionOf is 1-based and throws.
     */
    public int indexOfText(String string) {
        return text.indexOf(string);
    }

    public String tokenAt(int tokenNumber) {
        if ( tokenNumber > tokens.size())
            throw
                new IllegalArgumentException(tokenNumber +
                    " is not legal there are only " + tokens.size() + " tokens");
        if ( tokenNumber < 1)
            throw
                new IllegalArgumentException(tokenNumber + " is not legal minium number is 1");
        return tokens.get(tokenNumber - 1);
    }

    public int length() {
        return text.length();
    }

    public int positionOf(String string) {
        int index = text.indexOf(string);
        if (index == -1)
            throw new IllegalArgumentException(string + " is not part of " + text);
        return index + 1;
    }

    public boolean containsText(String string) {
        return text.contains(string);
    }

    public boolean hasToken(String string) {
        for (String token : this.tokens) {
            if (token.equals(string))
                return true;
        }
        return false;
    }

    /**
     * Uses the first occurrence of each string, and the end must begin after the start string
     * ends. "f(x)" with "(" and ")" gives "x", while "()" is rejected as overlap.
     */
    public String textBetween(String startString, String endString) {
        int startIndex = text.indexOf(startString);
        int endIndex = text.indexOf(endString);
        if (startIndex == -1)
            throw new IllegalArgumentException(startString + " doesn't occur in: " + text);
        if (endIndex == -1)
            throw new IllegalArgumentException(endString + " doesn't occur in: " + text);
        if (endIndex <= startIndex)
            throw new IllegalArgumentException(
                startString + " occurs after: " + endString + " in string: " + text);
        if (endIndex <= startIndex + startString.length())
            throw new IllegalArgumentException(
                startString + " overlaps with: " + endString + " in: " + text);
        return text.substring(startIndex + startString.length(), endIndex);
    }

    /**
     * Assumes one separator character on each side of the delimiter. For "a = b" the index is 2,
     * so before is "a" (up to index 1) and after is "b" (from index 4). An index of 1 leaves only
     * that separator before, so it is rejected. A delimiter at the very end leaves an empty after
     * part.
     */
    public SplitResult splitOn(String string) {
        if (!containsText(string))
            throw new PartialParseException(
                "Doesn't contain '" + string + "'", this.text);
        int index = text.indexOf(string);
        if (index == 1)
            throw new PartialParseException(NEED_BEFORE_MESSAGE + string + "'", string);
        int before = index == 0 ? 0 : index - 1;
        int after = index + string.length() + 1;
        if (after > text.length()) after--;
        String beforePart = text.substring(0, before);
        String afterPart = text.substring(after);
        if (beforePart.isEmpty())
            throw new PartialParseException(NEED_BEFORE_MESSAGE + string + "'", string);
        if (afterPart.isEmpty())
            throw new PartialParseException(NEED_AFTER_MESSAGE + string + "'", string);
        return new SplitResult(beforePart, afterPart, string);
    }

    /**
     * Picks the first string in array order that occurs, not the one earliest in the text.
     */
    public SplitResult splitOnAny(String[] strings) {
        for (String string : strings)
            if (containsText(string))
                return splitOn(string);
        throw new PartialParseException("unable to find " +
            TextUtil.joinObjects(strings) + " in " , this.toString());
    }

    public String firstContained(String[] strings) {
        for (String string : strings)
            if (containsText(string))
                return string;
        // Null when none occurs; containsAny tests for this.
        return null;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * The token is added as given, neither widened nor split, so it stays one token even if it
     * holds a delimiter.
     */
    public void appendToken(String string) {
        this.text += delimiter + string;
        this.tokens.add(string);
    }

    /**
     * For "name = x" this gives key "name" and value "x"; a value of "." or nothing becomes a
     * single space. An = at index 1 is reported as a missing key, the same as an empty key.
     */
    public KeyValue parseKeyValue() {
        if (!containsText("="))
            throw new PartialParseException(MISSING_EQUALS_MESSAGE, text);
        int index = text.indexOf("=");
        if (index == 1)
            throw new PartialParseException(MISSING_KEY_MESSAGE, "=");
        String key = text.substring(0, index).trim();
        if (key.isEmpty())
            throw new PartialParseException(MISSING_KEY_MESSAGE, "=");
        String value = text.substring(index + 1).trim();
        if (value.equals(".") || value.isEmpty())
            return new KeyValue(key, " ");
        return new KeyValue(key.trim(), value.trim());
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }

    public int indexOfString(String string) {
        return text.indexOf(string);
    }

    public boolean containsAny(String[] strings) {
        return firstContained(strings) != null;
    }

    @Override
    public boolean equals(Object object) {
        // Requires the exact same class and compares text only, so two NumberedLine objects with
        // equal text but different line numbers are equal.
        if (this == object) return true;
        if (object == null || getClass() != object.getClass())
            return false;
        TokenString that = (TokenString) object;
        return this.text.equals(that.text);
    }

    @Override
    public Iterator<String> iterator() {
        // Iterates the live token list; removing through it changes tokens but not text.
        return this.tokens.iterator();
    }

}
