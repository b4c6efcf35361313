// Stand-in for the framework's oracle.adf.share.perf.Timer: measures the elapsed time between start() and stop() on each thread and logs it at the timer's level.
package oracle.adf.share.perf;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Timer
{
  private final Level mLevel;
  private final Logger mLogger;
  private final String mName;
  private final String mDescription;
  /** Start time (System.nanoTime) of the measurement running on each thread. */
  private final ThreadLocal mStart = new ThreadLocal();

  private Timer(Level level, String path, String name, String description)
  {
    mLevel = level;
    String loggerName = path == null ? "" : path.replace('/', '.');
    while (loggerName.startsWith("."))
      loggerName = loggerName.substring(1);
    mLogger = Logger.getLogger(loggerName);
    mName = name;
    mDescription = description;
  }

  /**
   * @param level level at which the measured times are logged
   * @param path slash-separated path of the timer, also the logger name ("/a/b" logs to "a.b")
   * @param name name of the measured operation
   * @param description what is measured
   */
  public static Timer createTimer(Level level, String path, String name, String description)
  {
    return new Timer(level, path, name, description);
  }

  public void start()
  {
    mStart.set(Long.valueOf(System.nanoTime()));
  }

  /**
   * Ends the measurement that start() began on this thread and logs its elapsed time.
   */
  public void stop()
  {
    Long start = (Long) mStart.get();
    if (start == null)
      return;
    mStart.set(null);
    long elapsed = System.nanoTime() - start.longValue();
    if (mLogger.isLoggable(mLevel))
      mLogger.log(mLevel, mName + ": " + (elapsed / 1000000.0) + " ms (" + mDescription + ")");
  }

  /**
   * Drops a measurement that was started on this thread but not stopped.
   */
  public void cleanup()
  {
    mStart.remove();
  }
}
