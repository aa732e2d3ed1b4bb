/*
 * Drives the @ResponseFilter return value processor with mock web requests, taking signatures from
 * this class's filtered method. Filters set through the shared helper persist between writes until
 * cleared, and the context is released after each test. The last test checks that converters
 * registered by the support processor rebuild cached root deserializers after the startup time
 * changes.
 */
package blackboard.platform.spring.web.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.spring.web.annotations.ResponseFilter;
import blackboard.util.GeneralUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.http.MockHttpInputMessage;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.support.DefaultDataBinderFactory;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * The @ResponseFilter return value processor, its converter and the filter helper.
 */
public class CustomJsonProcessingTest
{
  /**
   * Bean with two properties, name and size, which appear in that order in the expected JSON.
   */
  public static class Item
  {
    private String _name;
    private int _size;

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }
    public int getSize() { return _size; }
    public void setSize(int size) { _size = size; }
  }

  @ResponseFilter(type = Item.class)
  public ResponseEntity<Item> filtered(@RequestBody Item item)
  {
    // Never called; only its annotations and signature are read through MethodParameter.
    return null;
  }

  /**
   * One custom converter serves both for writing filtered bodies and for reading the request body.
   */
  private final CustomJsonMessageConverterMethodProcessor _processor = new CustomJsonMessageConverterMethodProcessor(
    Arrays.<HttpMessageConverter<?>> asList(new CustomJsonHttpMessageConverter()));
  private final CustomJsonResponseFilterHelperEx _helper = CustomJsonResponseFilterHelperEx.Factory.getInstance();

  @After
  public void release()
  {
    ContextManagerFactory.getInstance().releaseContext();
  }

  private MethodParameter parameter(int index) throws Exception
  {
    // Index -1 selects the return type, index 0 the Item parameter.
    return new MethodParameter(getClass().getMethod("filtered", Item.class), index);
  }

  private MockHttpServletResponse write(Object value) throws Exception
  {
    MockHttpServletResponse response = new MockHttpServletResponse();
    ModelAndViewContainer mav = new ModelAndViewContainer();
    _processor.handleReturnValue(value, parameter(-1), mav, new ServletWebRequest(new MockHttpServletRequest(), response));
    // The processor marks the request handled, so no view is resolved after it.
    assertTrue(mav.isRequestHandled());
    return response;
  }

  private static Item item()
  {
    Item item = new Item();
    item.setName("box");
    item.setSize(3);
    return item;
  }

  @Test
  public void entityWithoutBodyKeepsStatusAndHeadersAndWritesNothing() throws Exception
  {
    // An entity without a body keeps status 202 and its header and writes nothing; a null return
    // value also writes nothing.
    MockHttpServletResponse response = write(ResponseEntity.status(HttpStatus.ACCEPTED).header("X-Item", "1").build());
    assertEquals(202, response.getStatus());
    assertEquals("1", response.getHeader("X-Item"));
    assertEquals("", response.getContentAsString());
    assertEquals("", write(null).getContentAsString());
  }

  @Test
  public void handlerSetFieldsFilterUntilCleared() throws Exception
  {
    // Requested fields set through the helper are read back per filter class and narrow the next
    // write to name.
    _helper.setRequestedFields(Item.class, Collections.singletonList("name"));
    assertEquals(Collections.singleton("name"), _helper.getRequestedFieldsByFilter(Item.class));
    assertEquals("{\"name\":\"box\"}", write(ResponseEntity.ok(item())).getContentAsString());
    _helper.clearFields();
    // After clearFields a plain Item, not an entity, is written with all properties.
    assertEquals("{\"name\":\"box\",\"size\":3}", write(item()).getContentAsString());
    // Null inclusions start from all properties, and excluding name leaves only size.
    _helper.setOverrideFields(Item.class, null, Collections.singleton("name"));
    assertEquals("{\"size\":3}", write(item()).getContentAsString());
  }

  @Test
  public void requestBodyIsStillRead() throws Exception
  {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/items");
    request.setContentType("application/json");
    request.setContent("{\"name\":\"crate\",\"size\":9}".getBytes("UTF-8"));
    // The @RequestBody argument is still deserialized from the JSON body.
    Item item = (Item) _processor.resolveArgument(parameter(0), new ModelAndViewContainer(),
                                                  new ServletWebRequest(request), new DefaultDataBinderFactory(null));
    assertEquals("crate", item.getName());
    assertEquals(9, item.getSize());
  }

  @Test
  public void eachConverterRebuildsItsRootDeserializersAfterAReload() throws Exception
  {
    MappingJackson2HttpMessageConverter first = new MappingJackson2HttpMessageConverter();
    MappingJackson2HttpMessageConverter second = new MappingJackson2HttpMessageConverter();
    // Each converter gets its own support processor registration.
    new CustomJsonSupportMethodProcessor().registerConverter(first);
    new CustomJsonSupportMethodProcessor().registerConverter(second);
    read(second);
    // Reaches the ObjectMapper's cached root deserializers by reflection to see whether the cache
    // gets rebuilt.
    Map<?, ?> roots = (Map<?, ?>) ReflectionTestUtils.getField(second.getObjectMapper(), "_rootDeserializers");
    Object before = roots.values().iterator().next();
    long startup = GeneralUtil.LAST_B2_STARTUP_TIME;
    // Moving the startup time to now marks a reload. The short sleep puts the following reads
    // strictly after that time.
    GeneralUtil.LAST_B2_STARTUP_TIME = System.currentTimeMillis();
    try
    {
      Thread.sleep(2);
      // Reading with first before second shows that one converter's rebuild does not stop the
      // other from rebuilding its own.
      read(first);
      read(second);
      // The cached Item deserializer is a new object, so the cache was cleared and rebuilt.
      assertNotSame(before, roots.values().iterator().next());
    }
    finally
    {
      // Restores the static field so later tests see the original startup time.
      GeneralUtil.LAST_B2_STARTUP_TIME = startup;
    }
  }

  private static void read(MappingJackson2HttpMessageConverter converter) throws Exception
  {
    MockHttpInputMessage body = new MockHttpInputMessage("{\"name\":\"crate\"}".getBytes("UTF-8"));
    assertEquals("crate", ((Item) converter.read(Item.class, body)).getName());
  }
}
