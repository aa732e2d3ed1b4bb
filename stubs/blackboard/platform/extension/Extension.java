// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension;

import java.util.Properties;

/**
 * One extension: its id within its module, its module's namespace, and its properties.
 */
public class Extension
{
  private final String _namespace;
  private final String _moduleIdentifier;
  private final Properties _properties;

  public Extension(String namespace, String moduleIdentifier, Properties properties)
  {
    _namespace = namespace;
    _moduleIdentifier = moduleIdentifier;
    _properties = properties;
  }

  public Properties getProperties()
  {
    return _properties;
  }

  public String getModuleIdentifier()
  {
    return _moduleIdentifier;
  }

  public String getUniqueIdentifier()
  {
    return _namespace + "." + _moduleIdentifier;
  }
}
