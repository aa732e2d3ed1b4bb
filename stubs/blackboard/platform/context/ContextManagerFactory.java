// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.context;

public class ContextManagerFactory
{
  private static final ContextManager INSTANCE = new ContextManager();

  public static ContextManager getInstance()
  {
    return INSTANCE;
  }
}
