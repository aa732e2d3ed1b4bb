/*
 * Binds controller arguments marked with IdParam from request parameters. The annotation names the
 * request parameter, an optional data type and whether a value is required. Depending on the
 * declared parameter type, the string becomes an Id that is loaded as an object, is returned as an
 * Id, or is gathered from all values into an Id array or a Set.
 */
package blackboard.platform.spring.web.resolvers;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.spring.web.annotations.IdParam;
import blackboard.util.StringUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

@Component
public class IdParamResolver implements WebArgumentResolver
{

  public Object resolveArgument(MethodParameter parameter, NativeWebRequest request) throws Exception
  {
    IdParam idParam = parameter.getParameterAnnotation(IdParam.class);

    if (idParam != null)
    {
      // Object binding is taken when no dataType is set, in which case the parameter's own type
      // supplies the DataType, or when the parameter can hold the dataType. A parameter of type Id
      // with no dataType therefore lands here, not in the Id branch.
      if (idParam.dataType() == IdParam.NullDataType.class || parameter.getParameterType().isAssignableFrom(idParam.dataType()))
      {
        String idStrValue = request.getParameter(idParam.value());
        Class<?> dataType = idParam.dataType() == IdParam.NullDataType.class ? parameter.getParameterType() :
          idParam.dataType();
        Id id = getIdFromString(idStrValue, dataType, idParam);
        if (id == null)
        {
          // A missing optional value yields null, which counts as resolved, so the argument is
          // null rather than being passed on to other resolvers.
          return null;
        }
        else
        {
          return id.loadObject();
        }
      }
      else if (parameter.getParameterType().equals(Id.class))
      {
        String idStrValue = request.getParameter(idParam.value());
        return getIdFromString(idStrValue, idParam);
      }
      else if (parameter.getParameterType().equals(Id[].class))
      {
        return getIdArray(request, idParam);
      }
      else if (parameter.getParameterType().isAssignableFrom(Set.class))
      {
        Id[] idArray = getIdArray(request, idParam);
        // Duplicate ids collapse, and all blank optional values become a single null element.
        return new HashSet<Id>(Arrays.asList(idArray));
      }
      else
      {
        throw new IllegalStateException("Invalid type in RequestMapping: non-Id annotated with @IdParam");
      }
    }
    else 
    {
      return UNRESOLVED;
    }
  }

  private Id[] getIdArray(NativeWebRequest request, IdParam idParam) throws PersistenceException
  {
    String[] idStrValues = request.getParameterValues(idParam.value());
    // An absent parameter gives an empty array even when required is set; only blank entries among
    // values that are present hit the required check.
    int len = idStrValues != null ? idStrValues.length : 0;
    Id[] ids = new Id[len];
    for (int i = 0 ; i < len ; i++)
    {
      ids[i] = getIdFromString(idStrValues[i], idParam);
    }
    return ids;
  }

  private static Id getIdFromString(String idStr, IdParam idParam) throws PersistenceException, RuntimeException,
    IllegalStateException
  {
    return IdParamResolver.getIdFromString(idStr, idParam.dataType(), idParam);
  }

  @SuppressWarnings("unchecked")
  private static Id getIdFromString(String idStr, Class<?> type, IdParam idParam) throws PersistenceException, RuntimeException,
    IllegalStateException
  {
    if (type.isAssignableFrom(IdParam.NullDataType.class))
    {
      throw new IllegalStateException("No valid dataType was given for this Id parameter.  Null dataTypes are only " +
        "valid for object binding.");
    }

    if (StringUtil.notEmpty(idStr))
    {
      return Id.generateId(IdParamResolver.getDataType(type), idStr);
    }
    else
    {
      if (idParam.required())
      {
        throw new IllegalStateException("Request parameter for " + idParam.value() +
                                        " is required but not provided.");
      }
    }
    return null;
  }

  private static DataType getDataType(Class<?> clazz) throws RuntimeException
  {
    try
    {
      // A public static DATA_TYPE field on the class supplies the DataType; without one, a new
      // DataType is built from the class. Other failures, such as a non-static field or one that
      // is not a DataType, are wrapped in a RuntimeException.
      Field field = clazz.getField("DATA_TYPE");
      return (DataType)field.get(null);
    }
    catch (NoSuchFieldException nsfe)
    {
      return new DataType(clazz);
    }
    catch (Exception e)
    {
      throw new RuntimeException("An unknown error occurred while trying to retrieve the DataType value.", e);
    }
  }

}
