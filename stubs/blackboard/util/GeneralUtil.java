// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

public class GeneralUtil
{
  /** When the plug-ins were last started. */
  public static long LAST_B2_STARTUP_TIME = System.currentTimeMillis();

  /** Production mode, from the setting bbconfig.production.rest (true unless set otherwise). */
  public static boolean isProductionRest()
  {
    return Boolean.parseBoolean(System.getProperty("bbconfig.production.rest", "true"));
  }
}
