package oracle.jbo.mom;

import java.util.Timer;
import java.util.TimerTask;

import oracle.jbo.common.Diagnostic;

/**
 * Cancels the statements that run past their deadline. Each definition
 * context has one (DefinitionManager.getStatementMonitor); its timer thread,
 * a daemon, starts with the first statement it watches.
 */
public class LongRunningStatementMonitor
{
  private Timer mTimer;

  LongRunningStatementMonitor()
  {
    mTimer = null;
  }

  /**
   * Watches the statement of the handle: if it is still running at the
   * handle's deadline, it is cancelled. A handle without a deadline is not
   * watched.
   */
  public void monitor(final LongRunningStatementHandle handle)
  {
    long deadline = handle.getDeadline();
    // Any negative deadline, not only -1, means no deadline.
    if (deadline < 0)
      return;

    TimerTask task = new TimerTask()
    {
      public void run()
      {
        // The state is checked again when the timer fires, so a statement that finished meanwhile
        // is left alone.
        if (handle.getState() == 1)
        {
          if (Diagnostic.isOn())
            Diagnostic.println("Statement ran past its time-out: cancelling it");
          handle.cancel();
        }
      }
    };

    // A passed deadline runs the task at once: a deadline 500 ms ago gives -500, which is
    // scheduled at 0.
    long delay = deadline - System.currentTimeMillis();
    synchronized (this)
    {
      if (mTimer == null)
        mTimer = new Timer("LongRunningStatementMonitor", true);
      mTimer.schedule(task, (delay > 0) ? delay : 0);
    }

    // The handle drops the task when the statement stops running; if it has
    // stopped already, the task goes now.
    if (!handle.setTimeoutTask(task))
      task.cancel();
  }
}
