package CommonLibrary.Events;

import java.lang.reflect.Array;
import java.util.EventListener;

/**
 * A small typed listener registry: listeners are kept as a flat array of
 * (type, listener) pairs so notification can walk it without allocating.
 *
 * <p>This type is thread-safe: the listener array is replaced wholesale on every
 * mutation (copy-on-write), so notification iterates a snapshot without locking.
 */
public final class TypedEventListenerList {

	/**
	 * Shared starting array; it is never written to, because every mutation builds a new array.
	 */
	private static final Object[] EMPTY_LISTENERS = {};

	/**
	 * The current listener array: a sequence of (type, listener) pairs.
	 * Replaced wholesale on every mutation.
	 */
	private volatile Object[] listenerArray = EMPTY_LISTENERS;

	/**
	 * Registers {@code listener} for the given type. A {@code null} listener is a no-op.
	 */
	public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
		if (listener == null) {
			return;
		}
		// Keeps the rule that each listener slot holds an instance of the Class in the slot before
		// it, which getListeners relies on for type.cast.
		if (!type.isInstance(listener)) {
			throw new IllegalArgumentException("listener does not implement its declared type");
		}
		// Copy-on-write: readers holding the old array never see a half-written pair.
		Object[] newList = new Object[listenerArray.length + 2];
		System.arraycopy(listenerArray, 0, newList, 0, listenerArray.length);
		newList[listenerArray.length] = type;
		newList[listenerArray.length + 1] = listener;
		listenerArray = newList;
	}

	/**
	 * Removes {@code listener} registered under the given type. A missing match is a no-op.
	 */
	public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
		if (listener == null) {
			return;
		}
		if (!type.isInstance(listener)) {
			throw new IllegalArgumentException("listener does not implement its declared type");
		}
		Object[] dynamicList = listenerArray;
		// Searching from the end removes the most recent registration first when the same listener
		// was added twice.
		for (int i = dynamicList.length - 2; i >= 0; i -= 2) {
			// Types match by identity and listeners by equals. The listener slot is never null
			// because add skips null.
			if (dynamicList[i] == type && dynamicList[i + 1].equals(listener)) {
				Object[] newList = new Object[dynamicList.length - 2];
				System.arraycopy(dynamicList, 0, newList, 0, i);
				// Example: length 6 with a match at i = 2 gives tail 2, copied from index 4 to
				// index 2.
				int tail = dynamicList.length - i - 2;
				if (tail > 0) {
					System.arraycopy(dynamicList, i + 2, newList, i, tail);
				}
				listenerArray = newList;
				break;
			}
		}
	}

	/**
	 * The internal list of (type, listener) pairs. Callers must treat this as read-only.
	 */
	public Object[] getListenerList() {
		// Returns the live array, not a copy. Later mutations replace the field, so the caller
		// keeps the pairs as they were when it called.
		return listenerArray;
	}

	/**
	 * The total number of listeners across all types.
	 */
	public int getListenerCount() {
		return listenerArray.length / 2;
	}

	/**
	 * The number of listeners registered under the given type.
	 */
	public int getListenerCount(Class<?> type) {
		Object[] listeners = listenerArray;
		int count = 0;
		// Only exact Class identity counts; listeners registered under a subtype or supertype are
		// not included.
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == type) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The listeners registered under the given type, most recently added first.
	 */
	@SuppressWarnings("unchecked")
	public <T extends EventListener> T[] getListeners(Class<T> type) {
		Object[] dynamicList = listenerArray;
		T[] result = (T[]) Array.newInstance(type, getListenerCount(type));
		int j = 0;
		// Walks backwards so the newest registration lands at index 0.
		for (int i = dynamicList.length - 2; i >= 0; i -= 2) {
			if (dynamicList[i] == type) {
				result[j++] = type.cast(dynamicList[i + 1]);
			}
		}
		return result;
	}
}
