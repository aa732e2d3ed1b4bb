// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

import java.util.Collection;
import java.util.Iterator;

public class StringUtil
{
  public static boolean isEmpty(String value)
  {
    return value == null || value.trim().isEmpty();
  }

  public static boolean notEmpty(String value)
  {
    return !isEmpty(value);
  }

  public static boolean isEqualIgnoreCase(String a, String b)
  {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static String join(Collection<?> values, String separator)
  {
    StringBuilder sb = new StringBuilder();
    for (Iterator<?> it = values.iterator(); it.hasNext();)
    {
      sb.append(it.next());
      if (it.hasNext())
      {
        sb.append(separator);
      }
    }
    return sb.toString();
  }
}
