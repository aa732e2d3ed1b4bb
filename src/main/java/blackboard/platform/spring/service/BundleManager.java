/*
 * Declares localized message lookup by plain or parameterized key, and access to the bundle as a
 * standard ResourceBundle or as a BbResourceBundle.
 */
package blackboard.platform.spring.service;

import blackboard.platform.intl.BbResourceBundle;

import java.util.ResourceBundle;

/**
 * Spring portion of a JSP/Spring Component
 *
 */
public interface BundleManager
{
  public String getMessage(final String key);

  public String getMessage(final String key, final String... params);

  public ResourceBundle getBbBundle();

  public BbResourceBundle getBbResourceBundle();
}
