/*
 * Holds a named divider width, written as text by describe, e.g. "Divider = main 250", and
 * compared by name and width.
 */
package CommonLibrary.table;

import java.util.Objects;

public class Divider
{
    final String name;
    final int width;

    public Divider(String name, int width)
    {
        this.name = name;
        this.width = width;
    }

    public String describe()
    {
        return "Divider = " + name + " " + width;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Divider d)
            return width == d.width && Objects.equals(name, d.name);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal dividers hash alike.
        return Objects.hash(name, width);
    }
}
