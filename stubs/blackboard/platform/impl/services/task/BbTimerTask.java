// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.impl.services.task;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A task that runs on a shared timer, after a delay and then at a period, from registerTask until
 * unregisterTask.
 */
public abstract class BbTimerTask extends TimerTask
{
  private static final Timer TIMER = new Timer("BbTimerTask", true);

  private final long _delay;
  private final long _period;

  protected BbTimerTask(long delay, long period)
  {
    _delay = delay;
    _period = period;
  }

  public void registerTask() throws TaskException
  {
    try
    {
      TIMER.schedule(this, _delay, _period);
    }
    catch (IllegalStateException e)
    {
      throw new TaskException("Cannot schedule " + this, e);
    }
  }

  public void unregisterTask()
  {
    cancel();
  }
}
