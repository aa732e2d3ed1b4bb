package blackboard.platform.spring.web.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.util.Collection;
import java.util.HashSet;

/**
 * Wrapper around a model object that we wish to filter
 */
class ResponseFilterWrapper
{
  /**
   * Custom annotation introspector that allows us to insert user definable
   * fields into jackson
   */
  private static final class CustomResponseFilterIntrospector
    extends JacksonAnnotationIntrospector
  {
    /**
     * Finds and returns filter name (symbolic ID) to use for serialization
     * of specified class. Filter name will be used as a key to
     * lookup actual filter to use.
     *
     * @return Name of the filter as implemented by ResponseFilterField
     */
    @Override
    public Object findFilterId(final AnnotatedClass annotatedClass)
    {
      // The class-level lookup uses the raw class, so the filter id comes from ResponseFilterField
      // for that exact class.
      return ResponseFilterField.getFilterId(annotatedClass.getAnnotated());
    }

    /**
     * Used to expose access to the property that we are working with
     * and where we can see if the filter applies to the class we are
     * trying to satisfy.  Generic types get no filter and anonymous
     * classes use the filter of their superclass.
     */
    @Override
    public Object findFilterId(Annotated annotated)
    {
      // Parameterized types, whose type string ends in '>', get no filter id, so they are written
      // without a filter.
      if (annotated.getGenericType().toString().endsWith(">")) {
        return null;
      }
      // Anonymous classes take their superclass's id, so fields requested for a named class also
      // apply to its anonymous subclasses.
      if (annotated.getRawType().isAnonymousClass())
      {
        return ResponseFilterField.getFilterId(annotated.getRawType().getSuperclass());
      }

      return ResponseFilterField.getFilterId(annotated.getRawType());
    }

    private static final long serialVersionUID = -6022312488677096273L;
  }

  /**
   * Property filter that writes every property without filtering
   */
  private static final class DefaultPropertyFilter 
    implements PropertyFilter
  {
    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.ser.PropertyFilter#serializeAsField(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider, com.fasterxml.jackson.databind.ser.PropertyWriter)
     */
    public void serializeAsField(Object pojo, JsonGenerator jgen,
        SerializerProvider prov, PropertyWriter writer) throws Exception
    {
      // This passes every property through unchanged. It serves as the default filter for ids that
      // have no filter registered.
      writer.serializeAsField(pojo, jgen, prov);
    }

    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.ser.PropertyFilter#serializeAsElement(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider, com.fasterxml.jackson.databind.ser.PropertyWriter)
     */
    public void serializeAsElement(Object elementValue, JsonGenerator jgen,
        SerializerProvider prov, PropertyWriter writer) throws Exception
    {
      writer.serializeAsElement(elementValue, jgen, prov);
    }

    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.ser.PropertyFilter#depositSchemaProperty(com.fasterxml.jackson.databind.ser.PropertyWriter, com.fasterxml.jackson.databind.node.ObjectNode, com.fasterxml.jackson.databind.SerializerProvider)
     */
    public void depositSchemaProperty(PropertyWriter writer,
        ObjectNode propertiesNode, SerializerProvider provider)
    throws JsonMappingException
    {
      writer.depositSchemaProperty(propertiesNode, provider);
    }

    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.ser.PropertyFilter#depositSchemaProperty(com.fasterxml.jackson.databind.ser.PropertyWriter, com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor, com.fasterxml.jackson.databind.SerializerProvider)
     */
    public void depositSchemaProperty(PropertyWriter writer,
        JsonObjectFormatVisitor objectVisitor, SerializerProvider provider)
    throws JsonMappingException
    {
      writer.depositSchemaProperty(objectVisitor);
    }
  }

  /**
   * Creates an instance of <code>ResponseFilterWrapper</code>
   * @param target The target object we are wrapping
   * @param fields Fields we will use for filtering the target object
   */
  ResponseFilterWrapper(final Object target,
    final Collection<ResponseFilterField> fields)
  {
    _target = target;
    // Fields are copied into this wrapper's own HashSet, so equal ResponseFilterFields collapse
    // into one. A null collection throws NullPointerException.
    _fields.addAll(fields);
  }

  /**
   * Obtains the target object we are filtering
   * @return Object The target object
   */
  Object getTarget(){ return _target;}
  
  /**
   * Obtains a set of fields to use for filtering the target object.  This
   * is a collection as it is possible that the target is a Collection
   * so we want to allow for filtering objects in an array as well as sub
   * properties of those objects
   * @return Collection<ResponseFilterField> Returns a not null collection of filter fields
   */
  Collection<ResponseFilterField> getFields(){ return _fields;}

  /**
   * Allows for the retrieval of an <code>ObjectMapper</code> instance implementation
   * that allows for the filtering of the target fields
   * @return ObjectMapper implementation
   */
  ObjectMapper getMapper()
  {
    // A new mapper is built on every call. It is not among the registered caches, so the reload
    // flush never touches it, and its caches last only as long as this instance.
    final ObjectMapper mapper = new ObjectMapper();

    // The custom introspector supplies filter ids from ResponseFilterField, which the provider
    // from getFilter resolves.
    mapper.setAnnotationIntrospector(new CustomResponseFilterIntrospector());
    return mapper;
  }

  /**
   * Creates and populates a <code>FilterProvider</code> that can be used by the
   * provider <code>CustomResponseFilterIntrospector</code>
   * @return FilterProvider
   */
  FilterProvider getFilter()
  {
    final SimpleFilterProvider provider = new SimpleFilterProvider();

    // By default we would fail when there is no filter for an id unless we
    // disable this detection
    provider.setFailOnUnknownId(false);
    // Properties without a registered filter are written unfiltered
    provider.setDefaultFilter(new DefaultPropertyFilter());

    // Filters are keyed by id. A later addFilter with the same id replaces the earlier one, so
    // each id should appear once.
    for(final ResponseFilterField filterField : getFields())
    {
      // Only the listed property names are written for classes with this id. An empty name set
      // writes no properties.
      final PropertyFilter filter =
        SimpleBeanPropertyFilter.filterOutAllExcept(filterField.getFields());
      provider.addFilter(filterField.getFilterId(), filter);
    }

    return provider;
  }

  private final Object _target;
  private final Collection<ResponseFilterField> _fields =
    new HashSet<ResponseFilterField>();
}
