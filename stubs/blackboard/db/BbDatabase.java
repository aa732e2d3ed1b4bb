// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.db;

/**
 * The host's databases, at the URLs of the settings bbconfig.database.url and
 * bbconfig.database.stats.url (in-memory H2 databases by default; an empty setting means none).
 */
public class BbDatabase
{
  private final ConnectionManager _connectionManager;

  private BbDatabase(String url)
  {
    _connectionManager = new ConnectionManager(url);
  }

  private static BbDatabase forSetting(String key, String defaultUrl)
  {
    String url = System.getProperty(key, defaultUrl);
    return url.isEmpty() ? null : new BbDatabase(url);
  }

  public static BbDatabase getDefaultInstance()
  {
    return forSetting("bbconfig.database.url", "jdbc:h2:mem:bb;DB_CLOSE_DELAY=-1");
  }

  public static BbDatabase getStatisticsDefaultInstance()
  {
    return forSetting("bbconfig.database.stats.url", "jdbc:h2:mem:bbstats;DB_CLOSE_DELAY=-1");
  }

  public ConnectionManager getConnectionManager()
  {
    return _connectionManager;
  }
}
