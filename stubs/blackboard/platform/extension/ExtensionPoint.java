// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension;

public class ExtensionPoint
{
  private final String _id;
  private final Class<?> _extensionType;

  public ExtensionPoint(String id, Class<?> extensionType)
  {
    _id = id;
    _extensionType = extensionType;
  }

  public String getId()
  {
    return _id;
  }

  public Class<?> getExtensionType()
  {
    return _extensionType;
  }
}
