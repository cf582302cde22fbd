package CommonLibrary.progress;

import CommonLibrary.Functions.NumberUtils;

/**
 * Reports progress to the user, with the optional ability to report progress for parallel tasks: the index of the task (starting from 0)
 * can be used to distinguish between the parallel tasks
 *
 */

public interface ProgressReporter extends ProgressListener {

    /**
     * Begin the task
     *
     * @param title The title of the task
     * @param id The sub-task in the parallel threads, 0 otherwise
     */
    public void beginTask(String title, int id);

    /**
     * Begin the task
     *
     * @param title The title of the task
     */
    public void start(String title);

    /**
     * Update the percentage of the task
     *
     * @param percent between 0 and 100 inclusive
     * @param id The sub-task in the parallel threads, 0 otherwise
     */
    public void setTaskPercent(int percent, int id);

    /**
     * Update the percentage of the task
     *
     * @param percent between 0 and 100 inclusive
     */
    public void setPercent(int percent);

    /**
     * Update the percentage fraction of the task
     *
     * @param num  The numerator, must be smaller than the denominator
     * @param denom The denominator, must not be 0
     * @param taskIndex The sub-task in the parallel threads, 0 otherwise
     */
    public default void setTaskFraction(int num, int denom, int taskIndex) {
        // Converts through NumberUtils.percent, then passes the result to the per-task percent
        // path.
        setTaskPercent(NumberUtils.percent(num, denom), taskIndex);
    }

    /**
     * Update the percentage fraction of the task
     *
     * @param num  The numerator, must be smaller than the denominator
     * @param denom The denominator, must not be 0
     * @param taskIndex The sub-task in the parallel threads, 0 otherwise
     */
    public default void setTaskFraction(long num, long denom, int taskIndex) {
        setTaskPercent(NumberUtils.percent(num, denom), taskIndex);
    }

    /**
     * Update the percentage fraction of the task
     *
     * @param num  The numerator, must be smaller than the denominator
     * @param denom The denominator, must not be 0
     */
    public default void setFraction(int num, int denom) {
        setPercent(NumberUtils.percent(num, denom));
    }

    /**
     * Update the percentage fraction of the task
     *
     * @param num  The numerator, must be smaller than the denominator
     * @param denom The denominator, must not be 0
     */
    public default void setFraction(long num, long denom) {
        setPercent(NumberUtils.percent(num, denom));
    }

    @Override
    public default void updateFraction(long num, long div) {
        // Delegates to the ProgressListener default, so fractions reach setPercent by way of
        // updatePercent and percentSafe.
        ProgressListener.super.updateFraction(num, div);
    }

    @Override
    public default void begin(String title, boolean percentAvailable) {
        // The boolean flag is ignored, so every begin starts a normal percentage bar.
        start(title);
    }

    @Override
    public default void updatePercent(int percent) {
        // Maps the listener callback to the primary bar, never to a sub-task.
        setPercent(percent);
    }

    /** Begins an indeterminate progress display. */
    public void startIndeterminate(String title);

    /** Marks progress as complete and renders the final state. */
    public void finish(String title);

}
