package blackboard.platform.spring.util;

import blackboard.platform.plugin.PluginLocalizationUtil;

/**
 * Plugin localization util used by the Spring bundle manager.
 */
public final class SpringLocalizationUtil
    extends PluginLocalizationUtil
{

  /**
   * Adds nothing to the plugin util beyond a distinct type for the Spring bundle manager.
   */
  public SpringLocalizationUtil(String vendor, String handle)
  {
    super(vendor, handle);
  }

}
