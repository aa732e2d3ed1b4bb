// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.security;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Checks entitlements against those granted to the current context's user.
 */
public class SecurityUtil
{
  private static final Map<User, Set<String>> GRANTED = Collections.synchronizedMap(new WeakHashMap<User, Set<String>>());

  /** Host part. */
  public static void grantEntitlements(User user, String... entitlements)
  {
    GRANTED.put(user, new HashSet<String>(Arrays.asList(entitlements)));
  }

  public static boolean userHasAnyEntitlements(String[] entitlements)
  {
    Set<String> granted = granted();
    for (String entitlement : entitlements)
    {
      if (granted.contains(entitlement))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean userHasAllEntitlements(String[] entitlements)
  {
    return granted().containsAll(Arrays.asList(entitlements));
  }

  private static Set<String> granted()
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    Set<String> granted = user == null ? null : GRANTED.get(user);
    return granted == null ? Collections.<String> emptySet() : granted;
  }
}
