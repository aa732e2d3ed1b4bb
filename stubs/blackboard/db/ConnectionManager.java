// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out JDBC connections to the database at its URL, through the JDBC driver.
 */
public class ConnectionManager
{
  public enum Priority
  {
    LOW, NORMAL, HIGH
  }

  private final String _url;

  ConnectionManager(String url)
  {
    _url = url;
  }

  public Connection getConnection(Priority priority) throws ConnectionNotAvailableException
  {
    try
    {
      return DriverManager.getConnection(_url);
    }
    catch (SQLException e)
    {
      throw new ConnectionNotAvailableException("No connection to " + _url + " at priority " + priority, e);
    }
  }

  public void releaseConnection(Connection connection)
  {
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
      // the connection is given up either way
    }
  }
}
