/*
 * Walks a table's column list and yields only the enabled columns.
 */
package CommonLibrary.table;

import CommonLibrary.Exceptions.NotImplementedYetException;

import java.util.Iterator;

/**
 * Used only to skip all columns that are disabled
 */
class ColumnIterator implements Iterator
{
    int index;

    final Table table;

    ColumnIterator(Table table)
    {
        this.table = table;
        this.index = 0;
    }

    @Override
    public boolean hasNext()
    {
        // Moves index past disabled columns, so nextColumn must follow a hasNext that returned
        // true, or it may return a disabled column or run past the end.
        for (int i = index; i < table.columns.size(); i++)
        {
            if (table.columns.get(i).isEnabled())
               return true;
            index++;
        }
        return false;
    }

    public Column nextColumn()
    {
        return table.columns.get(index++);
    }

    @Override
    public void remove()
    {
        throw new NotImplementedYetException();
    }

    @Override
    public Object next()
    {
        return nextColumn();
    }
}
