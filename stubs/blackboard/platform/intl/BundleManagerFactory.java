// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.intl;

public class BundleManagerFactory
{
  private static final BundleManager INSTANCE = new BundleManager();

  public static BundleManager getInstance()
  {
    return INSTANCE;
  }
}
