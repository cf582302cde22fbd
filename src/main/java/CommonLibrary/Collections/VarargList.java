/*
 * An ArrayList with appendAll, which appends its arguments in order.
 */
package CommonLibrary.Collections;

public class VarargList<ItemType> extends java.util.ArrayList<ItemType> {
    @SafeVarargs
    public final void appendAll(ItemType... items) {
        super.addAll(java.util.Arrays.asList(items));
    }
}
