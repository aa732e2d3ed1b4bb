// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.persist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An id of a data type. Objects are looked up in a small in-memory store that the host part fills.
 */
public class Id
{
  private static final Map<Id, Object> STORE = new ConcurrentHashMap<Id, Object>();

  private final DataType _dataType;
  private final String _externalString;

  private Id(DataType dataType, String externalString)
  {
    _dataType = dataType;
    _externalString = externalString;
  }

  public static Id generateId(DataType dataType, String externalString)
  {
    return new Id(dataType, externalString);
  }

  /** Host part: puts an object into the store under this id. */
  public static void store(Id id, Object object)
  {
    STORE.put(id, object);
  }

  public Object loadObject() throws PersistenceException
  {
    Object object = STORE.get(this);
    if (object == null)
    {
      throw new PersistenceException("No object of type " + _dataType + " with id " + _externalString);
    }
    return object;
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  public String getExternalString()
  {
    return _externalString;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof Id && ((Id) other)._dataType.equals(_dataType)
           && ((Id) other)._externalString.equals(_externalString);
  }

  @Override
  public int hashCode()
  {
    return _dataType.hashCode() * 31 + _externalString.hashCode();
  }

  @Override
  public String toString()
  {
    return _externalString;
  }
}
