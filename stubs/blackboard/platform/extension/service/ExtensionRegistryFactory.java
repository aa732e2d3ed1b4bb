// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.service;

public class ExtensionRegistryFactory
{
  private static final ExtensionRegistry INSTANCE = new ExtensionRegistry();

  public static ExtensionRegistry getInstance()
  {
    return INSTANCE;
  }
}
