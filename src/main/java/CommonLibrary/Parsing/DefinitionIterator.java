package CommonLibrary.Parsing;

import java.util.Iterator;

/**
 * Reads the owner's live list, so lines added during iteration are still visited.
 */
class DefinitionIterator implements Iterator {

    int index = 0;
    final Definition owner;

    DefinitionIterator(Definition owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasNext() {
        return (index < owner.lineCount());
    }

    /**
     * Returns null past the end instead of throwing.
     */
    public NumberedLine nextLine() {
        NumberedLine result = null;
        if (hasNext()) {
            result = owner.lines.get(index);
            index++;
        }
        return result;
    }

    @Override
    public void remove() {
        // Drops the line last returned; the index steps back so the following line is still next.
        owner.lines.remove(--index);
    }

    @Override
    public Object next() {
        return nextLine();
    }

}
