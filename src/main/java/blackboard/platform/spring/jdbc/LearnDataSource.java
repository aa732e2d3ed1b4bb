/*
 * Supplies JDBC connections from the platform's database connection manager, picking the
 * statistics or the default database by a flag fixed at construction. Both getConnection variants
 * go through one private method that looks up the database on each call and wraps its connection
 * manager, with or without a priority.
 */
package blackboard.platform.spring.jdbc;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.impl.BaseDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class LearnDataSource
    extends BaseDataSource
{
  private final boolean _stats;

  public LearnDataSource()
  {
    this(false);
  }

  public LearnDataSource(boolean stats)
  {
    _stats = stats;
  }

  @Override
  public Connection getConnection()
      throws SQLException
  {
    return getLiveConnection(null);
  }

  @Override
  public Connection getConnection(ConnectionManager.Priority priority)
      throws SQLException
  {
    return getLiveConnection(priority);
  }
  
  private Connection getLiveConnection(ConnectionManager.Priority priority)
      throws SQLException
  {
    try
    {
      // Looked up on every call, not cached; a null result becomes an SQLException.
      BbDatabase db = _stats ? BbDatabase.getStatisticsDefaultInstance() : BbDatabase.getDefaultInstance();
      if (db == null)
      {
        throw new SQLException("BbDatabase not found.");
      }
      ConnectionManager cm = db.getConnectionManager();
      if (priority != null)
      {
        return new BaseDataSource.ConnectionWrapper(cm, priority);
      } else
      {
        return new BaseDataSource.ConnectionWrapper(cm);
      }
    }
    catch (ConnectionNotAvailableException cnae)
    {
      // Rethrown as an SQLException so callers only see the JDBC exception type, with the original
      // kept as the cause.
      throw (SQLException) new SQLException(cnae.getMessage()).initCause(cnae);
    }
  }
  
  @Override
  public boolean isWrapperFor(Class<?> iface)
      throws SQLException
  {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface)
      throws SQLException
  {
    return null;
  }
}
