// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

public class ExtensionPointTemplate
{
  private final String _namespace;
  private final String _name;
  private final String _className;

  public ExtensionPointTemplate(String namespace, String name, String className)
  {
    _namespace = namespace;
    _name = name;
    _className = className;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public String getName()
  {
    return _name;
  }

  public String getClassName()
  {
    return _className;
  }
}
