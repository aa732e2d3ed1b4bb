// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DelegatingConnection;

public abstract class BaseDataSource implements DataSource
{
  private PrintWriter _logWriter;
  private int _loginTimeout;

  public abstract Connection getConnection(ConnectionManager.Priority priority) throws SQLException;

  /**
   * This stub ignores the user and password and returns a connection from getConnection(), unlike
   * the javax.sql.DataSource contract, which describes this method as connecting as the given
   * user.
   */
  public Connection getConnection(String user, String password) throws SQLException
  {
    return getConnection();
  }

  public PrintWriter getLogWriter()
  {
    return _logWriter;
  }

  public void setLogWriter(PrintWriter out)
  {
    _logWriter = out;
  }

  public void setLoginTimeout(int seconds)
  {
    _loginTimeout = seconds;
  }

  public int getLoginTimeout()
  {
    return _loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * A connection taken from the manager and given back to it on close.
   */
  public static class ConnectionWrapper extends DelegatingConnection<Connection>
  {
    private final ConnectionManager _cm;

    public ConnectionWrapper(ConnectionManager cm) throws ConnectionNotAvailableException
    {
      this(cm, ConnectionManager.Priority.NORMAL);
    }

    public ConnectionWrapper(ConnectionManager cm, ConnectionManager.Priority priority)
        throws ConnectionNotAvailableException
    {
      super(cm.getConnection(priority));
      _cm = cm;
    }

    @Override
    public void close() throws SQLException
    {
      if (!isClosedInternal())
      {
        setClosedInternal(true);
        _cm.releaseConnection(getDelegateInternal());
      }
    }
  }
}
