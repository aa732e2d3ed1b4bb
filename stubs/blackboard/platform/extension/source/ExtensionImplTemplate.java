// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

import java.util.Properties;

public class ExtensionImplTemplate
{
  private final String _namespace;
  private final String _name;
  private final String _factoryClassName;
  private final String _point;
  private final boolean _singleton;
  private final boolean _enabled;
  private final Properties _properties;

  public ExtensionImplTemplate(String namespace, String name, String factoryClassName, String point,
                               boolean singleton, boolean enabled)
  {
    this(namespace, name, factoryClassName, point, singleton, enabled, new Properties());
  }

  public ExtensionImplTemplate(String namespace, String name, String factoryClassName, String point,
                               boolean singleton, boolean enabled, Properties properties)
  {
    _namespace = namespace;
    _name = name;
    _factoryClassName = factoryClassName;
    _point = point;
    _singleton = singleton;
    _enabled = enabled;
    _properties = properties;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public String getName()
  {
    return _name;
  }

  public String getFactoryClassName()
  {
    return _factoryClassName;
  }

  public String getPoint()
  {
    return _point;
  }

  public boolean isSingleton()
  {
    return _singleton;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public Properties getProperties()
  {
    return _properties;
  }
}
