package CommonLibrary.progress;

/**
 * A progress listener that can carry a value and report completion
 *
 */

public interface ProgressMonitor extends ProgressListener {

    /**
     * Redeclared abstract so implementers must supply percent handling.
     */
    @Override
    public void updatePercent(int percent);

    public void setPercent(int percent);

    @Override
    public void begin(String title, boolean percentAvailable);

    /**
     * @return The value associated to the monitor
     */
    public Object getValue();

    /**
     * Associates an optional object to this monitor
     */
    public void setValue(Object obj);

    /**
     * @return True when the task is completed
     */
    public boolean isDone();

    /**
     * @return A default implementation of {@link ProgressMonitor}
     */
    public static ProgressMonitor create() {
        // Each call returns a new monitor with a null value that is not yet done.
        return new DefaultProgressMonitor();
    }

}
