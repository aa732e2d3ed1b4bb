// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.plugin;

import blackboard.platform.intl.BbResourceBundle;

import java.util.ResourceBundle;

/**
 * A plug-in's own bundle from the class path: bundles/{vendor}-{handle}.properties.
 */
public class PluginLocalizationUtil
{
  private final String _bundleName;

  public PluginLocalizationUtil(String vendor, String handle)
  {
    _bundleName = "bundles/" + vendor + "-" + handle;
  }

  public BbResourceBundle getBundle()
  {
    return new BbResourceBundle(ResourceBundle.getBundle(_bundleName, java.util.Locale.getDefault(),
                                                         Thread.currentThread().getContextClassLoader()));
  }
}
