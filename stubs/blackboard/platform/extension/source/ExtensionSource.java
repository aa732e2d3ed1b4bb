// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

import java.util.List;

public interface ExtensionSource
{
  List<ModuleTemplate> getModules();

  ClassLoader getClassLoader();
}
