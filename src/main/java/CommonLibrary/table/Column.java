/*
 * Holds one named table column with an int value and an enabled flag, and turns it into a text row
 * and back.
 */
package CommonLibrary.table;

import CommonLibrary.Parsing.SplitResult;
import CommonLibrary.Parsing.TokenString;

import java.util.Objects;

public class Column
{
    private final String name;

    private boolean enabled;

    public int value;

    public Column(String name)
    {
        this.name = name;
        this.enabled = true;
    }

    public Column(String name, boolean enabled, int value)
    {
        this.name = name;
        this.enabled = enabled;
        this.value = value;
    }

    @Override
    public String toString()
    {
        // Rows look like a tab, Column, the name, "=", the value and the state, e.g. "\tColumn
        // Size = 12 [On]", the layout parse reads back.
        String state = enabled ? " [On]" : " [Off]";
        return "\tColumn " + name + " = " + value + state;
    }

    public static Column parse(String row)
    {
        TokenString tokenString = new TokenString(row, " ");
        SplitResult split = tokenString.splitOn("=");
        String name = split.before.tokenAt(2);
        // A value that is not a whole number makes Integer.parseInt throw NumberFormatException.
        int value = Integer.parseInt(split.after.tokenAt(1));
        // Any state token other than exactly "[On]" yields a disabled column.
        boolean enabled = split.after.tokenAt(2).equals("[On]");
        return new Column(name, enabled, value);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Column)
        {
            Column oc = (Column) obj;
            // All three fields take part, matching the fields hashed in hashCode, so equal columns
            // hash alike.
            return this.enabled == oc.enabled && this.value == oc.value && Objects.equals(this.name, oc.name);
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, enabled, value);
    }

}
