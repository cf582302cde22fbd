package CommonLibrary.table;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.Parsing.SplitResult;
import CommonLibrary.Parsing.TokenString;
import fileio.FileSaver;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Objects;

/**
 * A {@link TableLayout} contains the window bounds and extended state, column settings
 * for multiple tables and divider widths.
 * The entire collection of values can be saved to a text file and loaded from it later on.
 */
public class TableLayout
{
    /**
     * Returned by getExtendedState when no state was set or loaded.
     */
    private static final int DEFAULT_EXTENDED_STATE = Frame.MAXIMIZED_BOTH;

    /**
     * One key space for everything: Bounds and ExtendedState under fixed keys, tables and dividers
     * under their own names. A table or divider with one of those names replaces that entry.
     */
    final HashMap<String, Object> entries;

    public TableLayout()
    {
        entries = new HashMap<>();
    }

    /**
     * The given map is used directly, so later changes to either side show in both.
     */
    public TableLayout(HashMap<String, Object> entries)
    {
        this.entries = entries;
    }

    public Bounds getBounds()
    {
        if (entries.get("Bounds") instanceof Bounds bounds)
            return bounds;
        else
            return null;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        Bounds bounds = new Bounds(x, y, width, height);
        entries.remove("Bounds");
        entries.put("Bounds", bounds);
    }

    public int getExtendedState()
    {
        return (int) entries.getOrDefault("ExtendedState", DEFAULT_EXTENDED_STATE);
    }

    public void setExtendedState(int extendedState)
    {
        entries.put("ExtendedState", extendedState);
    }

    public Table getTable(String name)
    {
        // Returns null for an unknown name. The cast throws ClassCastException if the name belongs
        // to a divider or another kind of entry.
        return (Table) entries.get(name);
    }

    public void addTable(Table table)
    {
        entries.put(table.name, table);
    }

    public void addDivider(String name, int width)
    {
        Divider divider = new Divider(name, width);
        entries.put(name, divider);
    }

    public Integer getDividerWidth(String name)
    {
        // Same rule as getTable: null if absent, ClassCastException if the entry is not a Divider.
        Divider divider = (Divider) entries.get(name);
        return divider == null ? null : divider.width;
    }

    /**
     * Loads a layout file as written by {@link #toText()} into a new {@link TableLayout} object.
     * Expected are lines like
     * <pre>
     * Bounds = {@literal <}x{@literal >},{@literal <}y{@literal >},{@literal <}width{@literal >},{@literal <}height{@literal >}
     * ExtendedState = {@literal <}extended_state|int{@literal >}
     * Table = {@literal <}tableName|String{@literal >}
     *     Column {@literal <}column_name|String{@literal >} = {@literal <}value|int{@literal >} [On|Off]
     * ...
     * Divider = {@literal <}divider_name|String{@literal >} {@literal <}width|int{@literal >}
     * </pre>
     * Column lines belong to the preceding table line. Empty lines and lines without '=' are skipped.
     *
     * @param settingFile The layout file containing the column settings.
     * @return A new instance of the {@code TableLayout} object, empty if the file could not be read or parsed
     */
    public static TableLayout load(Path settingFile)
    {
        try (BufferedReader br = Files.newBufferedReader(settingFile, StandardCharsets.UTF_8);
             LineNumberReader lnr = new LineNumberReader(br))
        {
            HashMap<String, Object> entries = new HashMap<>();
            Table table = null;

            for (String line; ((line = lnr.readLine()) != null); )
            {
                TokenString tokenString = new TokenString(line);
                if (tokenString.tokenCount() == 0)
                    continue;

                if (!tokenString.containsText("="))
                    continue;
                SplitResult result = tokenString.splitOn("=");
                if (!result.found)
                    continue;

                String key = result.getBefore();
                String rightPart = result.after.toString();
                TokenString after = new TokenString(rightPart); // TODO just use key and right part

                if (key.equals("Bounds"))
                {
                    // The four numbers are taken in the order toText writes them: x, y, width,
                    // height.
                    int x = Integer.parseInt(after.tokenAt(1));
                    int y = Integer.parseInt(after.tokenAt(2));
                    int width = Integer.parseInt(after.tokenAt(3));
                    int height = Integer.parseInt(after.tokenAt(4));
                    entries.put(key, new Bounds(x, y, width, height));
                }
                else if (key.equals("ExtendedState"))
                {
                    int extendedState = Integer.parseInt(after.tokenAt(1));
                    entries.put(key, extendedState);
                }
                else if (key.startsWith("Table"))
                {
                    // Every following Column line is added to this table until the next Table
                    // line.
                    String tableName = after.tokenAt(1);
                    table = new Table(tableName);
                    entries.put(tableName, table);
                }
                else if (key.startsWith("Column"))
                {
                    if (table == null)
                        throw new CommonException("Column line with no preceding table line");
                    // Gets the whole line, not the right part, because Column.parse splits on '='
                    // itself.
                    table.addColumn(Column.parse(line));
                }
                else if (key.startsWith("Divider"))
                {
                    String dividerName = after.tokenAt(1);
                    int width = Integer.parseInt(after.tokenAt(2));
                    entries.put(dividerName, new Divider(dividerName, width));
                }
            }

            return new TableLayout(entries);
        }
        catch (IOException | RuntimeException e)
        {
            // Any read or parse failure discards everything read so far, so the result is an empty
            // layout, never a partial one.
            return new TableLayout();
        }
    }

    public void save(Path settingFile)
    {
        try
        {
            byte[] data = toText().getBytes(StandardCharsets.UTF_8);
            // toAbsolutePath gives a bare file name a parent folder, and creating it lets the
            // first save succeed.
            Files.createDirectories(settingFile.toAbsolutePath().getParent());
            FileSaver.write(settingFile, data);
        }
        catch (Throwable throwable)
        {
            // Rethrows checked exceptions such as IOException with their original type; the throw
            // keyword only tells the compiler that the method ends here.
            throw sneakyThrow(throwable);
        }
    }

    public String toText()
    {
        StringBuilder sb = new StringBuilder();

        String newline = System.lineSeparator();

        // Lines follow HashMap order, so top-level lines may come in any order. load only needs
        // each table's column lines directly under its Table line, which describe() keeps
        // together.
        for (String key : entries.keySet())
        {
            Object object = entries.get(key);
            if (object instanceof Bounds bounds)
            {
                // The key written is "Bounds" for entries made by setBounds or load.
                sb.append(key).append(" = ").append(bounds.x).append(",").append(bounds.y).append(",").append(bounds.width).append(",").append(bounds.height).append(newline);
            }
            else if (key.equals("ExtendedState") && object instanceof Integer extendedState)
            {
                sb.append("ExtendedState = ").append(String.valueOf(extendedState)).append(newline);
            }
            else if (object instanceof Table table)
            {
                sb.append(table.describe()).append(newline);
            }
            else if (object instanceof Divider divider)
            {
                sb.append(divider.describe()).append(newline);
            }
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TableLayout tl)
            return this.entries.equals(tl.entries);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, which compares only the map.
        return Objects.hash(entries);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
