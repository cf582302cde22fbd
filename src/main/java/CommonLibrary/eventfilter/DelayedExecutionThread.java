/*
 * Runs the filter's action on a low-priority background thread whenever a signal is pending, then
 * sleeps for the filter's delay, so signals arriving during the action or the sleep collapse into
 * one further run. It reads running and pending under filter.lock, and stop() ends the loop by
 * clearing running and interrupting the thread.
 */
package CommonLibrary.eventfilter;

class DelayedExecutionThread extends Thread
{
    final DuplicateEventFilter filter;

    public DelayedExecutionThread(DuplicateEventFilter eventFilter)
    {
        this.filter = eventFilter;

        setPriority(Thread.MIN_PRIORITY);
        setName("DuplicateEventFilter - DelayedExecutionThread");
    }

    @Override
    public void run()
    {
        while (true)
        {
            // make sure we have a pending signal:
            synchronized (filter.lock)
            {
                while (filter.running && !filter.pending)
                {
                    try
                    {
                        filter.lock.wait();
                    }
                    catch (InterruptedException ignored)
                    {
                        if (!filter.running)
                            return;
                    }
                }

                if (!filter.running)
                    return;

                // a signal was pending: consume it:
                filter.pending = false;
            }

            // The action runs outside the lock, so callers of signal() are not blocked while it
            // executes.
            filter.action.run();

            // wait for the delay or until the thread is stopped or interrupted:
            try
            {
                Thread.sleep(filter.delay);
            }
            catch (InterruptedException ignored)
            {
                if (!filter.running)
                    return;
            }
        }
    }
}
