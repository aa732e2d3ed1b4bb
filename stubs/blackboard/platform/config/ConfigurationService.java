// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.config;

/**
 * Host settings, read from system properties.
 */
public class ConfigurationService
{
  public String getBbProperty(String key, String defaultValue)
  {
    return System.getProperty(key, defaultValue);
  }
}
