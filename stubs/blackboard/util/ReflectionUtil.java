// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

import java.lang.reflect.Field;

public class ReflectionUtil
{
  /** The value of the named field of the target, private fields of its superclasses included. */
  public static Object getFieldValue(String name, Object target)
  {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
      }
      catch (NoSuchFieldException e)
      {
        // look in the superclass
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No field " + name + " in " + target.getClass());
  }
}
