// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's namespace and its point and extension templates.
 */
public class ModuleTemplate
{
  private final String _namespace;
  private final List<Object> _extensions = new ArrayList<Object>();

  public ModuleTemplate(String namespace)
  {
    _namespace = namespace;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public List<Object> getExtensions()
  {
    return _extensions;
  }
}
