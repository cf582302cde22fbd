package CommonLibrary.progress;

/****
 *
 * A progress listener that offers the option of tracking progress differently in case of multiple parallel tasks
 *
 */
public interface TitledProgressListener extends ProgressListener {

    /**
     * Called when the title of the task changes, in case of parallel tasks
     *
     * @param title The title of the task
     */
    public void setTitle(String title);

}
