// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One lazily made instance per class.
 */
public class SingletonFactory<T> implements IFactory<T>
{
  private static final ConcurrentMap<Class<?>, SingletonFactory<?>> FACTORIES =
      new ConcurrentHashMap<Class<?>, SingletonFactory<?>>();

  private final Class<T> _type;
  private volatile T _instance;

  private SingletonFactory(Class<T> type)
  {
    _type = type;
  }

  @SuppressWarnings("unchecked")
  public static <T> SingletonFactory<T> getFactory(Class<T> type)
  {
    FACTORIES.putIfAbsent(type, new SingletonFactory<T>(type));
    return (SingletonFactory<T>) FACTORIES.get(type);
  }

  public synchronized T getInstance()
  {
    if (_instance == null)
    {
      try
      {
        _instance = _type.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new IllegalStateException("Cannot create " + _type.getName(), e);
      }
    }
    return _instance;
  }
}
