package CommonLibrary.table;

public class Divider
{
    final String name;
    final int width;

    public Divider(String name, int width)
    {
        this.name = name;
        this.width = width;
    }

    /**
     * Line form read back by TableLayout.load, e.g. "Divider = main 200".
     */
    public String describe()
    {
        return "Divider = " + name + " " + width;
    }
}
