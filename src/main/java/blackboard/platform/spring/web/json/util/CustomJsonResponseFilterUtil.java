package blackboard.platform.spring.web.json.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.spring.web.json.CustomJsonResponseFilterHelper.FieldType;
import blackboard.platform.spring.web.json.ResponseFilterField;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;

/**
 * Parses the field lists of the json response filter into one <code>ResponseFilterField</code> per
 * class, keyed by filter id. What a token may do depends on its <code>FieldType</code>:
 * <ul>
 * <li>nested inclusion: <code>a.b</code> names property b of the type of property a (the element
 * type for arrays and collections);</li>
 * <li>implicit inclusion: each earlier step of a path is added to its own class's filter too;</li>
 * <li>wildcard filtering: <code>*</code> stands for every property of its class;</li>
 * <li>negative inclusion: a leading <code>-</code> takes that property out of its class's
 * filter.</li>
 * </ul>
 */
public class CustomJsonResponseFilterUtil
{
  public static final IFactory<CustomJsonResponseFilterUtil> Factory =
    SingletonFactory.getFactory(CustomJsonResponseFilterUtil.class);

  private static final String WILDCARD = "*";
  private static final String NEGATIVE = "-";

  public Map<String, ResponseFilterField> parseRequestedFields(final Class<?> clazz, final String fields)
  {
    return parse(clazz, split(fields), FieldType.REQUESTED);
  }

  public Map<String, ResponseFilterField> parseExpandFields(final Class<?> clazz, final String fields)
  {
    return parse(clazz, split(fields), FieldType.EXPAND);
  }

  /**
   * Each entry lists what may be written for its class: the included properties when any are
   * given, else all of them, less the excluded ones.
   */
  public Map<String, ResponseFilterField> parseOverrideFields(final Class<?> clazz, final Set<String> include,
    final Set<String> exclude)
  {
    final Map<String, ResponseFilterField> included = parse(clazz, include, FieldType.OVERRIDE_INCLUSION);
    final Map<String, ResponseFilterField> excluded = parse(clazz, exclude, FieldType.OVERRIDE_EXCLUSION);
    final Map<String, ResponseFilterField> result = new LinkedHashMap<String, ResponseFilterField>(included);
    for (final ResponseFilterField field : excluded.values())
    {
      exclude(result, field.getFilter(), field.getFields());
    }
    return result.isEmpty() ? null : result;
  }

  private static List<String> split(final String fields)
  {
    return fields == null ? new ArrayList<String>() : Arrays.asList(fields.split(","));
  }

  private Map<String, ResponseFilterField> parse(final Class<?> clazz, final Collection<String> tokens,
    final FieldType type)
  {
    final Map<String, ResponseFilterField> result = new LinkedHashMap<String, ResponseFilterField>();
    final Map<Class<?>, Set<String>> negatives = new LinkedHashMap<Class<?>, Set<String>>();
    for (String token : tokens == null ? new HashSet<String>() : tokens)
    {
      token = token.trim();
      final boolean negative = token.startsWith(NEGATIVE);
      if (negative)
      {
        token = token.substring(NEGATIVE.length()).trim();
      }
      final String[] steps = token.split("\\.");
      if (token.isEmpty() || (negative && !type.supportsNegativeInclusion()) ||
          (steps.length > 1 && !type.supportsNestedInclusion()))
      {
        continue;
      }
      Class<?> current = clazz;
      for (int i = 0; i < steps.length && current != null; i++)
      {
        final String step = steps[i].trim();
        final boolean last = i == steps.length - 1;
        if (last && negative)
        {
          addTo(negatives, current, step);
        }
        else if (last || (!negative && type.supportsImplicitInclusion()))
        {
          add(result, current, step, type);
        }
        current = last ? null : propertyType(current, step);
      }
    }
    // A class's exclusions apply to what was asked for it, or to all its properties when nothing was.
    for (final Map.Entry<Class<?>, Set<String>> entry : negatives.entrySet())
    {
      exclude(result, entry.getKey(), entry.getValue());
    }
    return result;
  }

  /**
   * Takes the names out of the class's entry, which starts from all its properties when absent.
   */
  private static void exclude(final Map<String, ResponseFilterField> result, final Class<?> clazz,
    final Collection<String> names)
  {
    final String id = ResponseFilterField.getFilterId(clazz);
    if (!result.containsKey(id))
    {
      result.put(id, new ResponseFilterField(clazz, properties(clazz).keySet()));
    }
    result.get(id).getFields().removeAll(names);
  }

  private static void add(final Map<String, ResponseFilterField> result, final Class<?> clazz, final String step,
    final FieldType type)
  {
    if (WILDCARD.equals(step) && !type.supportsWildcardFiltering())
    {
      return;
    }
    final Collection<String> names = WILDCARD.equals(step) ? properties(clazz).keySet() : Arrays.asList(step);
    final String id = ResponseFilterField.getFilterId(clazz);
    if (result.containsKey(id))
    {
      result.get(id).addFields(names);
    }
    else
    {
      result.put(id, new ResponseFilterField(clazz, names));
    }
  }

  private static void addTo(final Map<Class<?>, Set<String>> map, final Class<?> clazz, final String name)
  {
    if (!map.containsKey(clazz))
    {
      map.put(clazz, new LinkedHashSet<String>());
    }
    map.get(clazz).add(name);
  }

  /**
   * The readable bean properties of a class, by name.
   */
  private static Map<String, PropertyDescriptor> properties(final Class<?> clazz)
  {
    final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();
    for (final PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz))
    {
      if (pd.getReadMethod() != null && !"class".equals(pd.getName()))
      {
        properties.put(pd.getName(), pd);
      }
    }
    return properties;
  }

  /**
   * The type of a property, or its element type for arrays and collections; null when the class has
   * no such property.
   */
  private static Class<?> propertyType(final Class<?> clazz, final String name)
  {
    final PropertyDescriptor pd = properties(clazz).get(name);
    if (pd == null)
    {
      return null;
    }
    ResolvableType type = ResolvableType.forMethodReturnType(pd.getReadMethod(), clazz);
    if (type.isArray())
    {
      type = type.getComponentType();
    }
    else if (Collection.class.isAssignableFrom(type.resolve(Object.class)))
    {
      type = type.asCollection().getGeneric(0);
    }
    return type.resolve();
  }
}
