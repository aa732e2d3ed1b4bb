// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

import java.util.List;

public class SimpleExtensionSource implements ExtensionSource
{
  private final List<ModuleTemplate> _modules;
  private final ClassLoader _classLoader;
  private final ExtensionSourceInfo _info;

  public SimpleExtensionSource(List<ModuleTemplate> modules, ClassLoader classLoader, ExtensionSourceInfo info)
  {
    _modules = modules;
    _classLoader = classLoader;
    _info = info;
  }

  public List<ModuleTemplate> getModules()
  {
    return _modules;
  }

  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  public ExtensionSourceInfo getInfo()
  {
    return _info;
  }
}
