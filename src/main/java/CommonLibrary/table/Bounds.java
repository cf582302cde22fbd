/*
 * An immutable rectangle whose equality and hash depend only on its four coordinates, so it can
 * serve as a map key.
 */
package CommonLibrary.table;

import java.util.Objects;

/**
 * Window position and size as saved in a {@link TableLayout}.
 */
public class Bounds
{
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Bounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Pattern-matching instanceof is false for null, so equals(null) returns false.
        if (obj instanceof Bounds b)
            return x == b.x && y == b.y && width == b.width && height == b.height;
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // The hash covers the same four fields as equals, so equal bounds always have equal
        // hashes.
        return Objects.hash(x, y, width, height);
    }
}
