package CommonLibrary.table;

import CommonLibrary.Functions.TextUtil;
import CommonLibrary.Parsing.StringSplitter;
import CommonLibrary.Parsing.TokenString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * A {@code Table} consists of a name and multiple columns with the following details per column:
 * <ul>
 * <li> <b>name</b>: serves to find a specific column.
 * <li> <b>enabled</b>: If set to false, the column is skipped when iterating over the table.
 * <li> <b>value</b>: an int value stored per column.
 * </ul>
 * This can be written as text with {@link #describe()} and read again with {@link #parse(String)}.
 */
public class Table implements Iterable<Column>
{
    /**
     * This order is the order used by getValues, setValues and getEnabledStates.
     */
    List<Column> columns;

    final String name;

    /**
     * Columns created from names start enabled with value 0.
     */
    public Table(String name, String... columnNames)
    {
        this.name = name;
        this.columns = new ArrayList<>(columnNames.length);
        for (String columnName : columnNames)
            this.columns.add(new Column(columnName));
    }

    /**
     * See {@link #getEnabledStates()}
     *
     * @return The number of columns in use
     */
    public int countEnabledColumns()
    {
        int count = 0;
        for (Column column : columns)
            if (column.isEnabled())
                count++;
        return count;
    }

    public boolean hasColumn(String columnName)
    {
        for (Column column : columns)
            if (column.getName().equals(columnName))
                return true;
        return false;
    }

    /**
     * Throws instead of returning null; use hasColumn to test first.
     */
    public Column getColumn(String columnName)
    {
        for (Column column : columns)
            if (column.getName().equals(columnName))
                return column;

        throw new IllegalArgumentException("Column " + columnName + " not defined");
    }

    @Override
    public Iterator<Column> iterator()
    {
        return new ColumnIterator(this);
    }

    @Override
    public String toString()
    {
        return "Table = " + name + " " + TextUtil.joinList(columns, ", ");
    }

    public String describe()
    {
        return "Table = " + name + "\n" + TextUtil.joinList(columns, "\n", "", "\n");
    }

    public static Table parse(String text)
    {
        StringTokenizer st = new StringTokenizer(text, "\n");
        ArrayList<String> rows = new ArrayList<>();
        while (st.hasMoreTokens())
            rows.add(st.nextToken());
        TokenString tokenString = new TokenString(rows, " ");
        // The first row is "Table = name"; the name is the trimmed text after '='. The rows after
        // it are column lines.
        String tableName = StringSplitter.splitCharTrimmed(rows.getFirst(), '=').get(1).trim();
        Table table = new Table(tableName);
        // The first is the table name:
        table.columns = new ArrayList<>(tokenString.tokenCount() - 1);
        for (int i = 1; i < tokenString.tokenCount(); i++)
        {
            String row = tokenString.tokenAt(i + 1).trim();
            Column column = Column.parse(row);
            table.columns.add(column);
        }

        return table;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Table t)
            return Objects.equals(this.columns, t.columns) && Objects.equals(this.name, t.name);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(columns, name);
    }

    /**
     * @return Array of values of all enabled columns stored in {@link Column#value}.
     */
    public int[] getValues()
    {
        int[] values = new int[countEnabledColumns()];
        int j = 0;
        // Iterating over this table skips disabled columns, so the array length matches
        // countEnabledColumns().
        for (Column column : this)
            values[j++] = column.value; // note that j does get incremented only if the column is enabled
        return values;
    }

    /**
     * @param values Array of values of all enabled columns to be stored in {@link Column#value}.
     */
    public void setValues(int... values)
    {
        int j = 0;
        for (Column column : this)
        {
            // Surplus enabled columns keep their old values and surplus values are ignored.
            // Example: columns A, B (disabled) and C with setValues(5, 7) give A=5 and C=7, and B
            // is unchanged.
            if (j >= values.length)
                break;
            if (column.isEnabled())
                column.value = values[j++]; // note that j does get incremented only if the column is enabled
        }
    }

    public boolean[] getEnabledStates()
    {
        // One entry per column, disabled ones included, unlike getValues.
        boolean[] states = new boolean[columns.size()];
        int j = 0;
        for (Column column : columns)
            states[j++] = column.isEnabled();
        return states;
    }


    public void setEnabledStates(boolean... values)
    {
        // Applied by position. With fewer values the remaining columns keep their state; with more
        // values than columns, List.get throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++)
            this.columns.get(i).setEnabled(values[i]);
    }

    public void addColumn(Column column)
    {
        this.columns.add(column);
    }
}
