// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.log;

public class LogServiceFactory
{
  private static final LogService INSTANCE = new LogService();

  public static LogService getInstance()
  {
    return INSTANCE;
  }
}
