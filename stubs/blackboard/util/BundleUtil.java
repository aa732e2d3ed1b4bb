// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

import blackboard.platform.intl.BundleManagerFactory;

public class BundleUtil
{
  public static String getMessage(String bundle, String key)
  {
    return BundleManagerFactory.getInstance().getBundle(bundle).getString(key);
  }
}
