// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

public class ExceptionUtil
{
  /** Rethrows a ThreadDeath, which must never be swallowed. */
  public static void checkForThreadDeath(Throwable t)
  {
    if (t instanceof ThreadDeath)
    {
      throw (ThreadDeath) t;
    }
  }
}
