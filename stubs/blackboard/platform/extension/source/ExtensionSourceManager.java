// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.source;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the list of extension sources that the registry reads.
 */
public class ExtensionSourceManager
{
  public static final IFactory<ExtensionSourceManager> Factory = SingletonFactory.getFactory(ExtensionSourceManager.class);

  private final List<ExtensionSource> _sources = new CopyOnWriteArrayList<ExtensionSource>();

  public void addExtensionSource(ExtensionSource source)
  {
    _sources.add(source);
  }

  public void removeExtensionSource(ExtensionSource source)
  {
    _sources.remove(source);
  }

  public List<ExtensionSource> getExtensionSources()
  {
    return _sources;
  }
}
