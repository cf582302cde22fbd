package CommonLibrary.progress;

/**
 * A progress monitor that ignores progress updates and only keeps a value and a done flag
 */

public class DefaultProgressMonitor implements ProgressMonitor {

    /**
     * Holds any result a caller attaches. It stays null until setValue.
     */
    private Object value;

    private boolean done;

    /**
     * Constructor
     */
    public DefaultProgressMonitor() {
    }

    @Override
    public void updatePercent(int percent) {
        // do nothing
    }

    @Override
    public void setPercent(int percent) {
        // do nothing
    }

    @Override
    public void begin(String title, boolean percentAvailable) {
        // do nothing
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    /** Marks the tracked operation as complete. */
    public void markDone() {
        // Not part of ProgressMonitor, so callers need this concrete type to set done.
        this.done = true;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public void setValue(Object obj) {
        this.value = obj;
    }

}
