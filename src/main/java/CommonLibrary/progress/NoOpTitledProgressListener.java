package CommonLibrary.progress;

/**
 * A titled progress listener that ignores all updates
 */

public class NoOpTitledProgressListener implements TitledProgressListener {

    /**
     * Constructor
     */
    public NoOpTitledProgressListener() {
    }

    /**
     * Titles are dropped, like every other update in this class.
     */
    @Override
    public void setTitle(String title) {
        // do nothing
    }

    @Override
    public void updatePercent(int percent) {
        // do nothing
    }

    @Override
    public void begin(String title, boolean percentAvailable) {
        // do nothing
    }

}
