package CommonLibrary.eventfilter;

/**
 * Combines multiple calls to {@link #signal()} into fewer executions of an action on a
 * background thread: after each execution the thread sleeps for the given delay, and all
 * signals made in the meantime lead to only one further execution.
 * <p>
 * Usage of this class requires the following two considerations:
 * <ul>
 *     <li>
 *         Calls to {@link #signal()} by other threads only act as a suggestion to
 *         do the action. Several signals may be combined into a single execution.
 *     </li>
 *     <li>
 *         After a call to {@link #stop()} is made, the action will not be started again.
 *         Pending signals are discarded, so there is no guarantee that a signaled
 *         action is performed after {@link #stop()}.
 *     </li>
 * </ul>
 * <p>
 * This event filter is <b>not</b> reusable: once stopped, its thread cannot be restarted.
 * In order to start a new thread, a new instance must be created.
 * <p>
 * Both methods {@link #signal()} and {@link #stop()} are safe for concurrent calls.
 */
public class DuplicateEventFilter
{
    /**
     * Delay after each execution of {@link #action} during which further signals are collected
     */
    final long delay;

    /**
     * Action to be executed on a signal
     */
    final Runnable action;

    /**
     * Lock object to guard {@link #running} and {@link #pending}.
     */
    final Object lock;

    /**
     * The execution thread.
     */
    private final DelayedExecutionThread thread;
    /**
     * Set by signal() and cleared by the execution thread when it takes a signal, or by stop().
     * Any number of signals between two takes leave it just true, which is how they merge into one
     * run.
     */
    boolean pending; // also guarded by lock

    /**
     * Set to true initially, and to false when {@link #stop()} is executed.
     */
    volatile boolean running; // guarded by lock for writes only

    /**
     * Create a thread-safe DuplicateEventFilter with the given delay and action.
     * The thread starts immediately and begins waiting for incoming signals.
     * On a signal, the thread executes the action and then waits for the specified delay
     * before it handles the next signal.
     *
     * @param delay The delay after an execution of the action before the next signal is handled
     * @param action The action
     */
    public DuplicateEventFilter(long delay, Runnable action)
    {
        this.delay = delay;
        this.action = action;
        this.lock = new Object();
        // Must be true before the thread starts, otherwise its wait loop would see false and
        // return at once.
        this.running = true;

        this.thread = new DelayedExecutionThread(this);
        thread.start();
    }

   /**
    * Signal the thread that the action should be executed as soon as possible.
    * Signals made while the action runs or the delay elapses are combined into one execution.
    * After {@link #stop()} this method does nothing.
    */
    public void signal()
    {

        synchronized (lock)
        {
            // Once stopped, a signal neither sets pending nor wakes the thread.
            if (!running)
                return;

            pending = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops the thread and disallows any further actions. If the thread is currently
     * waiting for a signal or for the delay to pass, it stops early and won't execute
     * any more actions. Pending signals are discarded.
     * <p>
     * Unless called from the execution thread itself, this method waits until the thread has ended.
     * If the calling thread is interrupted while waiting, its interrupt status is restored afterwards.
     */
    public void stop()
    {
        synchronized (lock)
        {
            running = false;
            pending = false;
            // Wakes the thread if it waits in lock.wait(); the interrupt below cuts short a delay
            // in progress.
            lock.notifyAll();
        }

        thread.interrupt();

        // A thread cannot join itself, so a stop() from inside the action only marks the filter
        // stopped. Its interrupt then ends the delay sleep at once and the thread returns.
        if (Thread.currentThread() == thread)
            return;

        boolean interrupted = false;
        // join() can be interrupted, so it is retried until the execution thread has really ended.
        while (thread.isAlive())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
                thread.interrupt();
            }
        }

        // The interrupt was only postponed until the join finished, so the caller still sees it.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

}
