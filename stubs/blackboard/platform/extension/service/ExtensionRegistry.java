// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.extension.service;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionPointTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves the points and extensions of the sources added to the ExtensionSourceManager. A point
 * template is point namespace.name of its class; an impl template is an extension of its point,
 * made by its factory class, once when it is a singleton.
 */
public class ExtensionRegistry
{
  private final Map<ExtensionImplTemplate, Object> _singletons = new WeakHashMap<ExtensionImplTemplate, Object>();

  public ExtensionPoint getExtensionPointByType(Class<?> type)
  {
    for (ExtensionPoint point : getExtensionPoints())
    {
      if (point.getExtensionType().equals(type))
      {
        return point;
      }
    }
    return null;
  }

  public ExtensionPoint getExtensionPoint(String id)
  {
    for (ExtensionPoint point : getExtensionPoints())
    {
      if (point.getId().equals(id))
      {
        return point;
      }
    }
    return null;
  }

  /**
   * The one extension of the point with the given id; null when it has none.
   */
  public <T> T getUniqueExtension(Class<T> type, String pointId)
  {
    List<Object> extensions = getExtensions(pointId);
    if (extensions.size() > 1)
    {
      throw new IllegalStateException("More than one extension of " + pointId);
    }
    return extensions.isEmpty() ? null : type.cast(extensions.get(0));
  }

  public List<Object> getExtensions(String pointId)
  {
    List<Object> extensions = new ArrayList<Object>();
    for (ExtensionSource source : ExtensionSourceManager.Factory.getInstance().getExtensionSources())
    {
      for (ModuleTemplate module : source.getModules())
      {
        for (Object template : module.getExtensions())
        {
          if (template instanceof ExtensionImplTemplate && ((ExtensionImplTemplate) template).isEnabled()
              && ((ExtensionImplTemplate) template).getPoint().equals(pointId))
          {
            Object extension = getInstance((ExtensionImplTemplate) template, source.getClassLoader());
            if (extension != null)
            {
              extensions.add(extension);
            }
          }
        }
      }
    }
    return extensions;
  }

  private Collection<ExtensionPoint> getExtensionPoints()
  {
    List<ExtensionPoint> points = new ArrayList<ExtensionPoint>();
    for (ExtensionSource source : ExtensionSourceManager.Factory.getInstance().getExtensionSources())
    {
      for (ModuleTemplate module : source.getModules())
      {
        for (Object template : module.getExtensions())
        {
          if (template instanceof ExtensionPointTemplate)
          {
            ExtensionPointTemplate pt = (ExtensionPointTemplate) template;
            try
            {
              points.add(new ExtensionPoint(pt.getNamespace() + "." + pt.getName(),
                                            source.getClassLoader().loadClass(pt.getClassName())));
            }
            catch (ClassNotFoundException e)
            {
              throw new IllegalStateException("Extension point class not found: " + pt.getClassName(), e);
            }
          }
        }
      }
    }
    return points;
  }

  private synchronized Object getInstance(ExtensionImplTemplate template, ClassLoader loader)
  {
    if (template.isSingleton() && _singletons.containsKey(template))
    {
      return _singletons.get(template);
    }
    try
    {
      ExtensionFactory<?> factory =
          (ExtensionFactory<?>) loader.loadClass(template.getFactoryClassName()).getDeclaredConstructor().newInstance();
      Object instance =
          factory.newInstance(new Extension(template.getNamespace(), template.getName(), template.getProperties()));
      if (template.isSingleton() && instance != null)
      {
        _singletons.put(template, instance);
      }
      return instance;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot make extension " + template.getName(), e);
    }
  }
}
