package blackboard.platform.spring.web.json;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Extends <code>MappingJackson2HttpMessageConverter</code> providing the custom
 * logic needed to wrap and process filtered responses as well as any other
 * specific functionality needed for the response filtering to function
 */
class CustomJsonHttpMessageConverter
  extends MappingJackson2HttpMessageConverter
{
  /**
   * Creates an instance of <code>CustomJsonHttpMessageConverter</code>
   */
  public CustomJsonHttpMessageConverter()
  {
    // This converter is itself a MappingJackson2HttpMessageConverter, so registerConverter later
    // wraps this mapper too.
    setObjectMapper(getDefaultMapper());
  }

  /**
   * Override.
   * Indicates whether this <code>CustomJsonHttpMessageConverter</code>
   * supports the given class and media type. If the target class is assignable
   * from <code>ResponseFilterWrapper</code> then we support this class and media
   * type.
   * @param clazz The class we're checking
   * @param mediaType The media type we're checking
   * @return True if both clazz and mediaType are supported types
   */
  @Override
  public boolean canWrite(Class<?> clazz, MediaType mediaType)
  {
    // Returns true when clazz is ResponseFilterWrapper or any supertype of it, Object included,
    // for any media type and before the parent's media type check runs.
    if(clazz.isAssignableFrom(ResponseFilterWrapper.class))
    {
      return true;
    }

    // All other classes follow the parent's Jackson rules, so unfiltered values are written as the
    // plain converter would write them.
    return super.canWrite(clazz, mediaType);
  }

  /**
   * Override.
   * Indicates the particulars of the write to the HTTP output message.  If the
   * target is an instance of <code>ResponseFilterWrapper</code> then we delegate
   * to <code>writeFilter</code> for further processing.  Otherwise we forward
   * control back to the parent's implementation
   * @param object The object we are processing
   * @param type The generic type as defined by the method
   * @param outputMessage The HTTP output message
   * @throws IOException If there is an error processing the target object
   * @throws HttpMessageNotWritableException If there is an error processing the target object
   * @see #writeFilter
   */
  @Override
  protected void writeInternal(Object object, Type type,
    HttpOutputMessage outputMessage)
      throws IOException, HttpMessageNotWritableException
  {
    // Only the runtime instance decides. The generic type is not passed on, because writeFilter
    // serializes the wrapped target as its own value.
    if(object instanceof ResponseFilterWrapper)
    {
      writeFilter((ResponseFilterWrapper)object, outputMessage);
      return;
    }

    super.writeInternal(object, type, outputMessage);
  }

  /**
   * Writes the actual output message to the <code>HttpOutputMessage</code>
   * stream.  This is very similar to
   * <code>MappingJackson2HttpMessageConverter.writeInternal</code>, but uses the
   * wrapper's own mapper and filter provider.
   *
   * @param wrapper The object we are writing to the http output stream
   * @param outputMessage The HTTP output message
   * @throws IOException If there is an error processing the target object
   * @throws HttpMessageNotWritableException If there is an error processing the target object
   */
  protected void writeFilter(ResponseFilterWrapper wrapper, HttpOutputMessage outputMessage)
    throws IOException, HttpMessageNotWritableException
  {
    // The encoding comes from the Content-Type charset. Spring falls back to UTF-8 when no charset
    // is given.
    final JsonEncoding encoding = getJsonEncoding(outputMessage.getHeaders().getContentType());
    final ObjectMapper mapper = wrapper.getMapper();
    // The wrapper's mapper is used instead of this converter's own, so only the filter
    // introspector and a fresh configuration apply to filtered output.
    final JsonGenerator jsonGenerator =
        mapper.getFactory().createGenerator(outputMessage.getBody(),encoding);

    try{
      // Prefix and suffix frame the target, not the wrapper, so the output matches the parent's
      // write path.
      writePrefix(jsonGenerator, wrapper.getTarget());

      // The filter provider is bound to this one writer, so it never leaks into other writes.
      mapper.writer(wrapper.getFilter()).writeValue(jsonGenerator,wrapper.getTarget());

      writeSuffix(jsonGenerator, wrapper.getTarget());
      // The generator is flushed but not closed, so buffered output reaches the body and the body
      // stream is left to the framework.
      jsonGenerator.flush();
    }
    catch(final IOException ex)
    {
      // Only failures inside the try are converted. An IOException from createGenerator or getBody
      // propagates unchanged.
      throw new HttpMessageNotWritableException("Could not write JSON: " + ex.getMessage(), ex);
    }
  }

  /**
   * Obtains the default ObjectMapper to use for filtering the target objects.
   * It is important to note that this implementation does not setup any
   * filter or <code>FilterProvider</code> as those are added based upon the
   * target being processed.
   * @return An objectmapper for use in filtering the target objects
   */
  private ObjectMapper getDefaultMapper()
  {
    return new ObjectMapper();
  }
}
