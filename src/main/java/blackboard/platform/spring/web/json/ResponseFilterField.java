package blackboard.platform.spring.web.json;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The filter of one class: the names of the properties that may be written for it. Two are equal
 * when their filter ids are.
 */
public class ResponseFilterField
{
  private final Class<?> _filter;
  private final Set<String> _fields = new HashSet<String>();

  public ResponseFilterField(final Class<?> filter, final Collection<String> fields)
  {
    _filter = filter;
    _fields.addAll(fields);
  }

  public ResponseFilterField(final ResponseFilterField other)
  {
    this(other._filter, other._fields);
  }

  /**
   * The filter id of a class, as the Jackson introspector asks for it.
   */
  public static String getFilterId(final Class<?> filter)
  {
    return filter.getName();
  }

  public String getFilterId()
  {
    return getFilterId(_filter);
  }

  public Class<?> getFilter()
  {
    return _filter;
  }

  /**
   * The live set of property names, so callers may narrow it in place.
   */
  public Set<String> getFields()
  {
    return _fields;
  }

  public void addFields(final Collection<String> fields)
  {
    _fields.addAll(fields);
  }

  @Override
  public boolean equals(final Object other)
  {
    return other instanceof ResponseFilterField && getFilterId().equals(((ResponseFilterField) other).getFilterId());
  }

  @Override
  public int hashCode()
  {
    return getFilterId().hashCode();
  }

  @Override
  public String toString()
  {
    return getFilterId() + _fields;
  }
}
