// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.persist;

public class DataType
{
  private final Class<?> _dataClass;

  public DataType(Class<?> dataClass)
  {
    _dataClass = dataClass;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof DataType && ((DataType) other)._dataClass.equals(_dataClass);
  }

  @Override
  public int hashCode()
  {
    return _dataClass.hashCode();
  }

  @Override
  public String toString()
  {
    return _dataClass.getName();
  }
}
