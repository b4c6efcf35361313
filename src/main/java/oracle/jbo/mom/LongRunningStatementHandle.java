package oracle.jbo.mom;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.TimerTask;

import oracle.jbo.common.Diagnostic;

/**
 * A statement that is being executed and may be cancelled: on request
 * (cancel) or, when it has a deadline, by the statement monitor once the
 * deadline has passed.
 * <p>
 * States: 1 running (from creation), 0 done (the executing code sets it when
 * the statement returns), 2 cancelled.
 */
public class LongRunningStatementHandle
{
  private long      mDeadline;   // System.currentTimeMillis() time, or -1 for none
  private Statement mStatement;
  private int       mState;
  private TimerTask mTimeoutTask;

  /**
   * @param deadline the time (as System.currentTimeMillis) after which the
   *                 statement monitor cancels the statement; -1 for none
   * @param stmt     the statement being executed
   */
  public LongRunningStatementHandle(long deadline, Statement stmt)
  {
    mDeadline = deadline;
    mStatement = stmt;
    mState = 1;
  }

  public synchronized int getState()
  {
    return mState;
  }

  /**
   * Sets the state; a handle that stops running is no longer watched by the
   * statement monitor.
   */
  public synchronized void setState(int state)
  {
    mState = state;
    // Leaving the running state withdraws the pending time-out task from the monitor's timer.
    if (state != 1 && mTimeoutTask != null)
    {
      mTimeoutTask.cancel();
      mTimeoutTask = null;
    }
  }

  /**
   * Cancels the statement if it is still running.
   * @return true if the statement is cancelled (now or before), false if it
   *         was not running or the driver refused to cancel it
   */
  public synchronized boolean cancel()
  {
    // An earlier cancel counts as success. Done (0) or any state other than running is not
    // cancelled.
    if (mState == 2)
      return true;
    if (mState != 1)
      return false;
    try
    {
      // Runs with the handle's lock held, so the state cannot change during the driver call; a
      // slow cancel also blocks getState and setState.
      mStatement.cancel();
    }
    catch (SQLException e)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Statement could not be cancelled");
        Diagnostic.printStackTrace(e);
      }
      // The state stays running, so a later cancel may try again.
      return false;
    }
    // setState(2) also withdraws the time-out task.
    setState(2);
    return true;
  }

  long getDeadline()
  {
    return mDeadline;
  }

  /**
   * Records the monitor's task that cancels the statement at the deadline;
   * false if the statement is no longer running.
   */
  synchronized boolean setTimeoutTask(TimerTask task)
  {
    // Refused once the statement has stopped, so that the monitor cancels the task itself.
    if (mState != 1)
      return false;
    mTimeoutTask = task;
    return true;
  }
}
