package CommonLibrary.progress;

import CommonLibrary.Functions.NumberUtils;

/**
 * Receives progress updates of a task
 *
 */

public interface ProgressListener {

    /**
     * Begin the task
     *
     * @param title The title of the task
     * @param percentAvailable Whether the percentage is exact
     */
    public void begin(String title, boolean percentAvailable);

    /**
     * Update the percentage of the task
     *
     * @param percent between 0 and 100 inclusive
     */
    public void updatePercent(int percent);

    /**
     * Update the percentage fraction of the task
     *
     * @param num  The numerator, must be smaller than the denominator
     * @param denom The denominator, must not be 0
     */
    public default void updateFraction(int num, int denom) {
        // Uses the percentSafe variant rather than the percent variant used by
        // ProgressReporter.setFraction.
        updatePercent(NumberUtils.percentSafe(num, denom));
    }

    /**
     * Update the percentage fraction of the task
     *
     * @param num  The numerator, must be smaller than the denominator
     * @param denom The denominator, must not be 0
     */
    public default void updateFraction(long num, long denom) {
        // Same conversion as the int overload, for counts that exceed int range.
        updatePercent(NumberUtils.percentSafe(num, denom));
    }

}
