/*
 * Checks that TypedEventListenerList keeps listeners per type, removes one from the middle and
 * lists the rest newest first: after adding first, second and third and removing second,
 * getListeners yields third then first and the count is 2.
 */
package CommonLibrary.Events;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeListener;

import org.junit.jupiter.api.Test;

class TypedEventListenerListTest {

    @Test
    void addsRemovesAndListsNewestFirst() {
        var list = new TypedEventListenerList();
        PropertyChangeListener first = e -> { };
        PropertyChangeListener second = e -> { };
        PropertyChangeListener third = e -> { };
        list.add(PropertyChangeListener.class, first);
        list.add(PropertyChangeListener.class, second);
        list.add(PropertyChangeListener.class, third);
        list.remove(PropertyChangeListener.class, second);
        assertArrayEquals(new PropertyChangeListener[] {third, first}, list.getListeners(PropertyChangeListener.class));
        assertEquals(2, list.getListenerCount());
    }
}
