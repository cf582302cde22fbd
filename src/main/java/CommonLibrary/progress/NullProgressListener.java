package CommonLibrary.progress;

/**
 * A progress listener that ignores all updates
 */

public class NullProgressListener implements ProgressListener {

    /**
     * Constructor
     */
    public NullProgressListener() {
    }

    @Override
    public void updatePercent(int percent) {
        // do nothing
    }

    @Override
    public void begin(String title, boolean percentAvailable) {
        // do nothing
    }

    /**
     * Keeps no state, so one shared instance serves all callers.
     */
    public static final NullProgressListener INSTANCE = new NullProgressListener();

}
