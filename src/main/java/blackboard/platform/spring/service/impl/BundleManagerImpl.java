package blackboard.platform.spring.service.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.spring.service.BundleManager;
import blackboard.platform.spring.util.SpringLocalizationUtil;

import java.util.ResourceBundle;

/**
 * JSP helper for all of the JSP/Spring sub system.
 *
 */
public class BundleManagerImpl
    implements BundleManager
{
  /**
   * Resolves the plugin bundle for the vendor and handle given at construction.
   */
  private final SpringLocalizationUtil _localizationUtil;

  /**
   * Initializes the i18n/i10n framework for this component
   *
   * @param vendor The vendor id
   * @param handle The handle for the module
   */
  public BundleManagerImpl(String vendor, String handle)
  {
    _localizationUtil = new SpringLocalizationUtil(vendor, handle);
  }

  /**
   * Get a localized message for the supplied key
   *
   * @param key The message key
   *
   * @return The message specific for the language of the users preference
   */
  @Override
  public String getMessage(final String key)
  {
    // The bundle is fetched from the util on every call rather than held in a field, so each
    // lookup uses whatever bundle the util returns at that time.
    BbResourceBundle bundle = getBbResourceBundle();
    return bundle.getString(key);
  }

  /**
   * Get a localized message for the supplied key
   * This handles having parameters that need to be passed through to the resource bundle
   *
   * @param key The message key
   * @param params parameters
   *
   * @return The message specific for the language of the users preference
   */
  @Override
  public String getMessage(final String key, final String... params)
  {
    return getBbResourceBundle().getString(key, params);
  }

  /**
   * Gets the bundle JSTL needs
   *
   * @return bundle
   */
  public ResourceBundle getBbBundle()
  {
    // Exposes the plain java.util bundle underneath, which is the form JSTL LocalizationContext
    // takes.
    return getBbResourceBundle().getResourceBundle();
  }

  /**
   * Gets the bundle from the localization util.
   *
   * @return the bundle
   */
  public BbResourceBundle getBbResourceBundle()
  {
    return _localizationUtil.getBundle();
  }

}
