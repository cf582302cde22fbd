/*
 * Round-trips a Table through describe and parse, and a TableLayout through save and load,
 * including a file that starts with a comment line, comparing each result by equals.
 */
package CommonLibrary.table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TableLayoutTest {

    @Test
    void tablesAndLayoutsRoundTrip(@TempDir Path dir) throws Exception {
        Table table = new Table("files", "Name", "Size", "Date");
        // The disabled column and the values 120 and 80 must survive describe and parse for the
        // equality check to hold.
        table.getColumn("Size").setEnabled(false);
        table.setValues(120, 80);
        assertArrayEquals(new int[]{120, 80}, table.getValues());
        assertEquals(table, Table.parse(table.describe()));

        TableLayout layout = new TableLayout();
        layout.setBounds(10, 20, 800, 600);
        layout.setExtendedState(0);
        layout.addTable(table);
        layout.addDivider("main", 200);
        Path file = dir.resolve("layout.txt");
        layout.save(file);
        assertEquals(layout, TableLayout.load(file));
        // Puts a "#" line in front of the toText output; load must skip it and still produce an
        // equal layout.
        Files.writeString(file, "# saved layout" + System.lineSeparator() + layout.toText());
        assertEquals(layout, TableLayout.load(file));
    }
}
