package blackboard.platform.spring.web.json;

import blackboard.platform.spring.web.annotations.ResponseFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * Overridden <code>RequestResponseBodyMethodProcessor</code> so we can
 * factor in the ability to handle method return values that have been  annotated
 * with <code>@ResponseFilter</code>.
 */
class CustomJsonMessageConverterMethodProcessor
  extends RequestResponseBodyMethodProcessor
{
  /**
   * Creates an instance of <code>CustomJsonMessageConverterMethodProcessor</code>.
   * Please refer to the parent class for more information on the constructor.
   * @param messageConverters A list of <code>HttpMessageConverter</code>
   */
  public CustomJsonMessageConverterMethodProcessor(final List<HttpMessageConverter<?>> messageConverters)
  {
    super(messageConverters);
  }

  /**
   * Override.
   * Indicates whether the instance supports the given method return value type
   * and can handle it.
   *
   * @param returnType The return type including generics and annotations
   * @return True if the support requirements are met otherwise false
   */
  @Override
  public boolean supportsReturnType(final MethodParameter returnType)
  {
    // Only support the return type if the method has the right annotation
    return returnType.getMethodAnnotation(ResponseFilter.class) != null;
  }

  /**
   * Override.
   * Handles the return value by unwrapping a <code>ResponseEntity</code> if
   * present and determining whether the result needs to be filtered.  If
   * filtering is required, the value is wrapped so that the underlying
   * <code>CustomJsonHttpMessageConverter</code> performs the work.
   * @throws IOException If there is an error Processing the return value
   * @throws HttpMediaTypeNotAcceptableException If there is an error processing the return value
   */
  @Override
  public void handleReturnValue(
    Object returnValue, final MethodParameter returnType,
    final ModelAndViewContainer mavContainer, final NativeWebRequest webRequest)
      throws IOException, HttpMediaTypeNotAcceptableException
  {

    // The response is written here, so no view resolution is needed
    mavContainer.setRequestHandled(true);

    // Create the messages we pass to the message converters for
    // processing of the end product
    final ServletServerHttpRequest inputMessage = createInputMessage(webRequest);
    final ServletServerHttpResponse outputMessage = createOutputMessage(webRequest);

    // Status and headers from a ResponseEntity must be set before anything is written, because the
    // first write commits them.
    returnValue = handleResponseEntity(returnValue, outputMessage);
    // Wrapping happens after unwrapping, so the filter applies to the entity body, never to the
    // ResponseEntity itself.
    returnValue = wrapTarget(returnValue);

    // A null value, whether returned directly or from an empty entity body, writes nothing. The
    // request is still marked handled, so no view is rendered.
    if(null != returnValue)
    {
      writeWithMessageConverters(returnValue, returnType, inputMessage, outputMessage);
      // Flushing commits the response even when the converter wrote no bytes.
      outputMessage.flush();
    }
  }

  /**
   * Handles if the method return type is of <code>ResponseEntity</code>
   * @param returnValue The object returned by the method
   * @param outputMessage The HTTP response
   * @return Object After possible processing of a ResponseEntity the entity body will be returned otherwise the original object is returned
   * @throws IOException If there is an error processing the return value
   */
  private Object handleResponseEntity(final Object returnValue, final ServletServerHttpResponse outputMessage)
    throws IOException
  {
    if(!(returnValue instanceof ResponseEntity))
    {
      return returnValue;
    }

    final ResponseEntity<?> responseEntity = (ResponseEntity<?>)returnValue;
    // The entity status overrides whatever status the response already had.
    outputMessage.setStatusCode(responseEntity.getStatusCode());
    final HttpHeaders entityHeaders = responseEntity.getHeaders();
    if (! entityHeaders.isEmpty())
    {
      // putAll replaces existing values for each header name that the entity sets.
      outputMessage.getHeaders().putAll(entityHeaders);
    }

    // Replace the return value with the response entity body. The response
    // entity body itself will be processed as normal below
    final Object body = responseEntity.getBody();
    // When the body is null, the flush commits status and headers here, and null tells
    // handleReturnValue to skip the converters.
    if (null == body)
    {
      // With no body, flush now so the status and headers are committed
      outputMessage.flush();

      return null;
    }

    return body;
  }

  /**
   * Modifies the return value as needed to integrate with filtering.  Some times
   * it may be necessary to wrap the return value in a container object to allow
   * for additional filtering.  For example if the return value is an array of orgs.
   * @param returnValue The return value, may be null
   * @return Object If filtering is required a wrapper will be return otherwise the original object
   */
  private Object wrapTarget(final Object returnValue)
  {
    if(null == returnValue)
    {
      return null;
    }

    final CustomJsonResponseFilterHelperEx helper =
      CustomJsonResponseFilterHelperEx.Factory.getInstance();
    // The filter state lives in the helper singleton, not in this processor. When no filtering is
    // requested, the value reaches the converters unchanged.
    final boolean isFilteringRequired = helper.isFilteringRequired();
    if(! isFilteringRequired)
    {
      return returnValue;
    }

    // mergeFields resolves wildcard entries, so the wrapper receives one final set of fields.
    final Collection<ResponseFilterField> fieldsToShow = helper.mergeFields();

    return new ResponseFilterWrapper(returnValue, fieldsToShow);
  }
}
