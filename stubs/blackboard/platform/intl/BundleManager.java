// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.intl;

import java.util.ResourceBundle;

/**
 * The host's own bundles, from the class path under bundles/.
 */
public class BundleManager
{
  public BbResourceBundle getBundle(String name)
  {
    return new BbResourceBundle(ResourceBundle.getBundle("bundles/" + name));
  }
}
