package blackboard.platform.spring.web.json;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.spring.beans.BeanFactoryUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.ReflectionUtil;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.DeserializerCache;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.SerializerCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Initializing bean that performs the necessary initialization to have our
 * custom http message converter interceptor be used as {@link org.springframework.web.method.support.HandlerMethodReturnValueHandler} and
 * {@link org.springframework.web.method.support.HandlerMethodArgumentResolver}
 * appropriately.
 *
 * We are mutating the Spring MVC in an unsupported fashion to provide this
 * functionality.  Thus the following contract has to be maintained
 *
 * 1. {@link RequestMappingHandlerAdapter} must have the <code>messageConverters</code>
 * property available and not null as it is referenced in the init sequence
 *
 * 2. {@link RequestMappingHandlerAdapter} must have the <code>returnValueHandlers</code>
 * property available and not null to support updating this value.
 *
 * 3. {@link RequestMappingHandlerAdapter} must have the <code>argumentResolvers</code>
 * property available.
 *
 * 4. {@link RequestMappingHandlerAdapter} must be available via the {@link org.springframework.beans.factory.BeanFactory}
 * where we can get ahold of it.
 *
 * 5. {@link MappingJackson2HttpMessageConverter} must have the <code>objectMapper</code> property
 * implementation and not be null or anything else.
 *
 */
@Component
public class CustomJsonSupportMethodProcessor
  implements InitializingBean
{
  /**
   * Wrapper <code>ObjectMapper</code> used to hook into the internal processing
   * logic.
   *
   * When Blackboard reloads we need to clear the caches in order for the annotations to be detected,
   * so this wrapper flushes the serializer and deserializer caches on the first
   * read or write after a reload.
   */
  private static class ObjectMapperWrapper
    extends ObjectMapper
  {
    /**
     * Creates an instance of <code>ObjectMapperWrapper</code>
     * @param  om A not null <code>ObjectMapper</code>
     */
    public ObjectMapperWrapper(final ObjectMapper om)
    {
      // This copies the given mapper's configuration. Caches are read later from this wrapper, not
      // from om, because the wrapper is the mapper installed in the converter.
      super(om);
    }

    /**
     * Override.
     * Overriding this method allows for us to hook into the deserialization of
     * objects so if we are reloading blackboard we then clear the caches
     *
     * {@inheritDoc} 
     */
    @Override
    public <T> T readValue(final InputStream src, final JavaType valueType)
      throws IOException, JsonParseException, JsonMappingException
    {
      // The flush runs before delegating, so this read builds deserializers again after a reload.
      // Only this readValue overload and the two writer methods trigger a flush; other entry
      // points do not.
      flushCachesIfRequired(false);
      return super.readValue(src, valueType);
    }

    /**
     * Override.
     * Overriding this methods allows for us to hook into the serialization of
     * objects so if we are reloading blackboard we then clear the caches
     * @return ObjectWriter
     */
    @Override
    public ObjectWriter writer() {
      // This checks whether the serializer caches need flushing before the writer is created.
      flushCachesIfRequired(true);
      return super.writer();
    }

    /**
     * Override.
     * Overriding this methods allows for us to hook into the serialization of
     * objects so if we are reloading blackboard we then clear the caches
     *
     * @param filterProvider provider of filters
     */
    @Override
    public ObjectWriter writer(final FilterProvider filterProvider) {
      // Same check as writer(). Filtered writes go through this overload.
      flushCachesIfRequired(true);
      return super.writer(filterProvider);
    }

    /**
     * Determines if caches must be flushed due to reload.
     *
     * @param serializerCache if true then serializercache is flushed, otherwise the deserializer caches
     */
    private void flushCachesIfRequired(final boolean serializerCache)
    {
      if(serializerCache)
      {
        // The stamp starts at 0, so the first call always flushes. After a flush the stamp is the
        // current time, so the next flush happens only when a startup time is at or after it. For
        // example, startup 1000 ≥ 0 flushes and stores 1500; a reload at 2000 ≥ 1500 flushes
        // again.
        if(GeneralUtil.LAST_B2_STARTUP_TIME >= LAST_B2_RELOAD_SERIALIZE_CLEAR)
        {
          LAST_B2_RELOAD_SERIALIZE_CLEAR = System.currentTimeMillis();

          CustomJsonSupportMethodProcessor.flushSerializerCaches();
        }
      }
      else if(GeneralUtil.LAST_B2_STARTUP_TIME >= _lastB2ReloadDeserializeClear)
      {
        _lastB2ReloadDeserializeClear = System.currentTimeMillis();

        CustomJsonSupportMethodProcessor.flushDeserializerCaches();
        // Root-level deserializers are cached in the mapper apart from DeserializerCache, so they
        // are cleared as well.
        _rootDeserializers.clear();
      }
    }

    private static final long serialVersionUID = 1071769820372916663L;
    /**
     * The serialize stamp is static and shared by every wrapper: one flush after a reload clears the
     * serializer caches of all registered converters, and later calls skip it. The deserialize stamp
     * is kept per wrapper, since each wrapper must also clear its own root-level deserializers.
     */
    private static long LAST_B2_RELOAD_SERIALIZE_CLEAR = 0L;
    private long _lastB2ReloadDeserializeClear = 0L;
  }

  /**
   * Entries are only added, one per registered converter. They hold the live caches of the
   * installed wrappers.
   */
  private static List<SerializerCache> SERIALIZATION_CACHES = new ArrayList<SerializerCache>();
  private static List<DeserializerCache> DESERIALIZATION_CACHES = new ArrayList<DeserializerCache>();

  /**
   * Flushes the serializer caches ensuring that the filtering information we collect
   * up is pertinent and up to date
   */
  private static void flushSerializerCaches()
  {
    for(final SerializerCache cache : SERIALIZATION_CACHES)
    {
      cache.flush();
    }
  }

  /**
   * Flushes the deserializer caches ensuring that the filtering information we collect
   * up is pertinent and up to date
   */
  private static void flushDeserializerCaches ()
  {
    for(final DeserializerCache cache : DESERIALIZATION_CACHES)
    {
      cache.flushCachedDeserializers();
    }
  }

  /**
   * Method invoked on each Spring bean after all properties are set.
   * It is very important to NOT reference any
   * singletons as the bean hasn't been fully created.
   *
   * @throws Exception In the event this method cannot complete successfully
   */
  public void afterPropertiesSet()
    throws Exception
  {
    RequestMappingHandlerAdapter adapter = null;
    try
    {
      // A missing adapter bean is expected in some contexts, so it is logged at info level and
      // Spring MVC is left unchanged.
      final BeanFactory factory = BeanFactoryUtil.getGlobalBeanFactory();
      adapter = factory.getBean(RequestMappingHandlerAdapter.class);
    }
    catch(final NoSuchBeanDefinitionException exp)
    {
      // These arent technically errors and will only change if the context behaves differently
      final String msg = String.format(
        "%s Bean not found!!! This is usually either because there is NO class annotated with %s in the classpath" +
        "OR NO <mvc:annotation-driven/> defined in applicationContext.xml.",
        RequestMappingHandlerAdapter.class.getName(), EnableWebMvc.class.getName());

      LogServiceFactory.getInstance().logInfo(msg, exp);
      // Nothing is replaced on this path. Responses from @ResponseFilter methods then go through
      // the default handlers.
      return;
    }

    // Build a list of custom http message converters to use this value later
    // on with the return handlers
    final List<HttpMessageConverter<?>> customConverters = new ArrayList<HttpMessageConverter<?>>();
    // Placing this converter first means it is asked before the adapter's converters. Otherwise a
    // default Jackson converter would claim the ResponseFilterWrapper.
    customConverters.add(new CustomJsonHttpMessageConverter());
    customConverters.addAll(adapter.getMessageConverters());

    // Build a list of return value handlers with our processor placed first
    // so it is consulted before the defaults
    final List<HandlerMethodReturnValueHandler> customReturnValueHandlers =
      new ArrayList<HandlerMethodReturnValueHandler>();
    customReturnValueHandlers.add(
      new CustomJsonMessageConverterMethodProcessor(customConverters));
    // The defaults follow in their original order. Methods without @ResponseFilter fall through to
    // them.
    customReturnValueHandlers.addAll(adapter.getReturnValueHandlers());

    // The adapter's whole handler list is replaced, not appended to. This depends on
    // getReturnValueHandlers being non-null.
    adapter.setReturnValueHandlers(customReturnValueHandlers);

    // Build a list of custom method argument resolvers so that they can handle serialization
    // of input arguments into classes
    final List<HandlerMethodArgumentResolver> customMethodArgResolvers =
      new ArrayList<HandlerMethodArgumentResolver>();
    // As an argument resolver, the processor keeps the inherited parameter support. Request bodies
    // are then read with customConverters, with this converter tried first.
    customMethodArgResolvers.add(
      new CustomJsonMessageConverterMethodProcessor(customConverters));
    customMethodArgResolvers.addAll(adapter.getArgumentResolvers());

    // The argument resolver list is also replaced whole. getArgumentResolvers must be available at
    // this point.
    adapter.setArgumentResolvers(customMethodArgResolvers);

    // Walk all of the registered converters and add the cache entries
    for(final HttpMessageConverter<?> converter : customConverters)
    {
      // A form converter holds its own Jackson converters for parts. Those are registered too, so
      // their caches are flushed after a reload.
      if(converter instanceof FormHttpMessageConverter)
      {
        final FormHttpMessageConverter formMsgConverter = (FormHttpMessageConverter)converter;
        // Rather than replace the form converter, reflect into it and
        // register the Jackson converters it already holds
        @SuppressWarnings("unchecked")
        final List<HttpMessageConverter<?>> partConverters =
          (List<HttpMessageConverter<?>>)ReflectionUtil.getFieldValue("partConverters", formMsgConverter);
        // This depends on the private field name partConverters and on its value being a non-null
        // list.
        for(final HttpMessageConverter<?> partConverter : partConverters)
        {
          if(partConverter instanceof MappingJackson2HttpMessageConverter)
          {
            final MappingJackson2HttpMessageConverter mappingConverter =
              (MappingJackson2HttpMessageConverter)partConverter;

            // Part converters are wrapped in place. The form converter keeps using the same
            // converter objects.
            registerConverter(mappingConverter);
          }
        }
      }
      else if(converter instanceof MappingJackson2HttpMessageConverter)
      {
        final MappingJackson2HttpMessageConverter mappingConverter =
          (MappingJackson2HttpMessageConverter)converter; 

        // This also covers CustomJsonHttpMessageConverter, which sits in customConverters.
        registerConverter(mappingConverter);
      }
    }
  }

  /**
   * Registers the jackson converter ensuring that we have access to internal state
   * like deserializer and serializer caches that are not publicly available.
   *
   * Keep in mind the security implications of this if writing tests or other code
   * that attempts to protect the state of ReflectionUtil
   *
   * Required internal state access
   * ObjectMapper -> MappingJackson2HttpMessageConverter
   * _deserializationContext.DeserializerCache -> MappingJackson2HttpMessageConverter.ObjectMapper
   * _serializerProvider.SerializerCache -> MappingJackson2HttpMessageConverter.ObjectMapper
   *
   * @param converter A not null converter to extract data from
   * @throws Exception If there is an error registering the converter
   */
  protected void registerConverter(final MappingJackson2HttpMessageConverter converter)
     throws Exception
  {
    // Wrap the mapper so reads and writes can flush the caches after a reload
    final ObjectMapperWrapper wrapper = new ObjectMapperWrapper(converter.getObjectMapper());
    // The wrapper must be installed before the caches are read, so the caches recorded below
    // belong to the mapper that actually serves requests.
    converter.setObjectMapper(wrapper);

    // Register this so we have access to the serializationcache
    final SerializerCache serCache =
      (SerializerCache)ReflectionUtil.getFieldValue("_serializerCache", wrapper.getSerializerProvider());
    // This depends on the Jackson private field _serializerCache of the serializer provider.
    SERIALIZATION_CACHES.add(serCache);

    // Register this so we have access to the deserializercache
    final DeserializerCache desCache =
      (DeserializerCache)ReflectionUtil.getFieldValue("_cache", wrapper.getDeserializationContext());
    // This depends on the Jackson private field _cache of the deserialization context.
    DESERIALIZATION_CACHES.add(desCache);
  }
}
