/*
 * Holds the trimmed text on each side of a delimiter, each re-tokenized with the default delimiter
 * set; the one constructor always sets found to true.
 */
package CommonLibrary.Parsing;

public class SplitResult {

    public final TokenString before;
    public final TokenString after;
    public final String delimiter;
    public final boolean found;

    public SplitResult(String before, String after, String delimiter) {
        found = true;
        this.before = new TokenString(before.trim());
        this.after = new TokenString(after.trim());
        this.delimiter = delimiter;
    }

    public String getBefore() {
        return before.toString().trim();
    }

    public String getAfter() {
        return after.toString().trim();
    }
}
