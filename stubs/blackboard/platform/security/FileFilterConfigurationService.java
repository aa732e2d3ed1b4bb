// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.security;

public class FileFilterConfigurationService
{
  public static FileFilterConfiguration getInstance()
  {
    return new FileFilterConfiguration();
  }
}
