// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.config;

public class ConfigurationServiceFactory
{
  private static final ConfigurationService INSTANCE = new ConfigurationService();

  public static ConfigurationService getInstance()
  {
    return INSTANCE;
  }
}
