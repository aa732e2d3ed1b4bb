// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension;

public interface ExtensionFactory<T>
{
  T newInstance(Extension extension) throws Exception;
}
