/*
 * Runs the example plug-in's Spring web configuration through MockMvc, with the host prepared once
 * per class and a HostFilter on every request. Each test calls the example controllers and checks
 * what the framework adds: view resolution, the interceptor chain and its order, message bundles,
 * argument resolvers for context values, ids and extensions, XSRF nonces, authorization, the error
 * page, the implementation-status check, JSON field filtering and multipart upload. Failures reach
 * the test as the rendered common/handleException view, so they are read back from the model's
 * exceptionObj.
 */
package example.plugin;

import static org.hamcrest.CoreMatchers.instanceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.spring.exceptions.BbSpringException;
import blackboard.platform.spring.service.BundleManager;
import blackboard.platform.spring.web.interceptors.BundleInterceptor;
import blackboard.platform.spring.web.interceptors.CustomJsonResponseFilterInterceptor;
import blackboard.platform.spring.web.interceptors.DefaultInterceptor;
import blackboard.platform.spring.web.interceptors.ImplementationStatusInterceptor;
import blackboard.platform.spring.web.interceptors.UserAuthorizationInterceptor;
import blackboard.platform.spring.web.interceptors.XSRFInterceptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The web jobs, through the example plug-in's config as a DispatcherServlet loads it.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("example/src/main/webapp")
@ContextConfiguration(classes = ExampleConfig.class)
public class ExampleWebTest
{
  @Autowired
  private WebApplicationContext _wac;

  /**
   * Rebuilt before each test from the autowired context, with HostFilter applied to every request.
   */
  private MockMvc _mvc;
  /**
   * Reused by the requests within a test, so a nonce read from /home belongs to the same session
   * the later POST is checked against.
   */
  private final MockHttpSession _session = new MockHttpSession();

  @BeforeClass
  public static void host()
  {
    // Host setup runs once, before the first test and before the test's Spring context is loaded.
    ExampleStart.prepareHost();
  }

  @Before
  public void setUp()
  {
    _mvc = MockMvcBuilders.webAppContextSetup(_wac).addFilters(new HostFilter()).build();
  }

  private String homeAttribute(String name) throws Exception
  {
    // Performs GET /home in the shared session and returns a request attribute set while handling
    // it, which is how tests read nonce and ajaxNonce.
    return (String) _mvc.perform(get("/home").session(_session)).andReturn().getRequest().getAttribute(name);
  }

  private Throwable errorCause(MvcResult result)
  {
    // The error page's model holds a BbSpringException wrapping the real failure, so tests assert
    // on its cause.
    return ((BbSpringException) result.getModelAndView().getModel().get("exceptionObj")).getCause();
  }

  @Test
  public void mvcConfigRendersJspKeepsSuffixAndChainsInterceptorsInOrder() throws Exception
  {
    // The view name home resolves to a JSP under /WEB-INF/jsp with a .jsp suffix.
    _mvc.perform(get("/home")).andExpect(view().name("home")).andExpect(forwardedUrl("/WEB-INF/jsp/home.jsp"));
    // The .txt ending reaches the handler, which echoes a.txt rather than a.
    _mvc.perform(get("/files/a.txt")).andExpect(content().string("a.txt"));

    // Asks the handler mapping for the chain of /home without running it, so its interceptors can
    // be inspected.
    HandlerExecutionChain chain =
      _wac.getBean(RequestMappingHandlerMapping.class).getHandler(new MockHttpServletRequest("GET", "/home"));
    List<Class<?>> order = new ArrayList<Class<?>>();
    for (HandlerInterceptor interceptor : chain.getInterceptors())
    {
      // The ordered interceptors sit in DefaultInterceptor's private _interceptors list, read by
      // reflection; any other interceptor in the chain is skipped.
      if (interceptor instanceof DefaultInterceptor)
      {
        for (Object inner : (List<?>) ReflectionTestUtils.getField(interceptor, "_interceptors"))
        {
          order.add(inner.getClass());
        }
      }
    }
    // XSRF checks come first, then authorization, bundle, JSON filtering and implementation
    // status; any change of order in the config fails here.
    assertEquals(java.util.Arrays.<Class<?>> asList(XSRFInterceptor.class, UserAuthorizationInterceptor.class,
                                                    BundleInterceptor.class, CustomJsonResponseFilterInterceptor.class,
                                                    ImplementationStatusInterceptor.class), order);
  }

  @Test
  public void bundleManagerAndBundleInModel() throws Exception
  {
    BundleManager bundles = _wac.getBean(BundleManager.class);
    assertEquals("Example plug-in", bundles.getMessage("title"));
    // The argument fills the message's placeholder, giving Hello, bob!.
    assertEquals("Hello, bob!", bundles.getMessage("greeting", "bob"));
    assertEquals("Example plug-in", bundles.getBbBundle().getString("title"));
    // Handlers see the bundle in the model as a JSTL LocalizationContext, alongside the user name
    // alice.
    _mvc.perform(get("/home")).andExpect(model().attribute("bundle", instanceOf(LocalizationContext.class)))
      .andExpect(model().attribute("userName", "alice"));
  }

  @Test
  public void contextArguments() throws Exception
  {
    // Values supplied from the context to the handler's arguments are echoed in one string.
    _mvc.perform(get("/whoami")).andExpect(content().string("Hello, alice! Example University true"));
    // A required context value that is null fails the request, reported through the error view.
    MvcResult missing = _mvc.perform(get("/required")).andExpect(view().name("common/handleException")).andReturn();
    assertEquals("Context value is required but the value is null.", errorCause(missing).getMessage());
  }

  @Test
  public void idParamArguments() throws Exception
  {
    // The id _2_1 resolves to a user whose name is printed together with the id.
    _mvc.perform(get("/user").param("id", "_2_1")).andExpect(content().string("bob _2_1"));
    MvcResult blank = _mvc.perform(get("/user").param("id", "")).andReturn();
    // A blank required id fails the request, and the cause names the missing parameter.
    assertTrue(errorCause(blank).getMessage().contains("is required but not provided"));
  }

  @Test
  public void extensionArguments() throws Exception
  {
    // The handler receives the registered extensions, and the text reports one of them.
    _mvc.perform(get("/greeters")).andExpect(content().string("Hello, extensions (1)"));
  }

  @Test
  public void xsrfNonceRequiredOnPost() throws Exception
  {
    // A POST without a nonce is refused, with BbSecurityException as the error cause.
    MvcResult refused = _mvc.perform(post("/greet").session(_session).param("name", "bob")).andReturn();
    assertThat(errorCause(refused), BbSecurityException.class);
    // The nonce read from /home in the same session is then accepted.
    String nonce = homeAttribute("nonce");
    _mvc.perform(post("/greet").session(_session).param("name", "bob").param("nonce", nonce))
      .andExpect(content().string("Hello, bob!"));
  }

  @Test
  public void userAuthorization() throws Exception
  {
    // The reports page is allowed for this user, while admin is denied with AccessException.
    _mvc.perform(get("/reports")).andExpect(content().string("reports"));
    assertThat(errorCause(_mvc.perform(get("/admin")).andReturn()), AccessException.class);
  }

  @Test
  public void errorsRenderTheErrorPageWithGenericMessageAndBundle() throws Exception
  {
    // The error page shows a generic message, carries the bundle, and keeps the real access
    // message as the cause.
    MvcResult result = _mvc.perform(get("/admin")).andExpect(view().name("common/handleException"))
      .andExpect(model().attribute("bundle", instanceOf(LocalizationContext.class))).andReturn();
    BbSpringException error = (BbSpringException) result.getModelAndView().getModel().get("exceptionObj");
    assertEquals("An error occurred while processing the request.", error.getMessage());
    assertEquals("Access denied. [system.admin]", error.getCause().getMessage());
  }

  @Test
  public void implementationStatusStubRefusedInProductionOnly() throws Exception
  {
    // With the production property unset, the stub endpoint answers 403.
    _mvc.perform(get("/draft")).andExpect(status().isForbidden());
    // Setting the property to false lets the stub through; clearing it in finally restores the
    // default for later tests.
    System.setProperty("bbconfig.production.rest", "false");
    try
    {
      _mvc.perform(get("/draft")).andExpect(content().string("draft"));
    }
    finally
    {
      System.clearProperty("bbconfig.production.rest");
    }
  }

  @Test
  public void responseFilterChoosesFields() throws Exception
  {
    // fields picks top-level properties; the true argument makes the JSON comparison strict, so
    // any extra field fails.
    _mvc.perform(get("/org").param("fields", "id,name")).andExpect(status().isOk())
      .andExpect(header().string("X-Org", "_7_1"))
      .andExpect(content().json("{\"id\":\"_7_1\",\"name\":\"Example University\"}", true));
    // A nested path keeps only the owner's name.
    _mvc.perform(get("/org").param("fields", "id,owner.name"))
      .andExpect(content().json("{\"id\":\"_7_1\",\"owner\":{\"name\":\"Alice\"}}", true));
    // expand returns the whole owner next to the requested id.
    _mvc.perform(get("/org").param("fields", "id").param("expand", "owner"))
      .andExpect(content().json("{\"id\":\"_7_1\",\"owner\":{\"name\":\"Alice\",\"email\":\"alice@example.org\"}}", true));
    // Every field but secret, with the closing brace left off so the last request can append
    // secret.
    String all = "{\"id\":\"_7_1\",\"name\":\"Example University\",\"owner\":{\"name\":\"Alice\",\"email\":\"alice@example.org\"}";
    // A wildcard less secret gives the same output as hide=secret.
    _mvc.perform(get("/org").param("fields", "*,-secret")).andExpect(content().json(all + "}", true));
    _mvc.perform(get("/org").param("hide", "secret")).andExpect(content().json(all + "}", true));
    // hide wins over fields: secret is asked for but still removed.
    _mvc.perform(get("/org").param("fields", "id,secret").param("hide", "secret"))
      .andExpect(content().json("{\"id\":\"_7_1\"}", true));
    // the fields of one request are gone in the next
    _mvc.perform(get("/org")).andExpect(content().json(all + ",\"secret\":\"s3cret\"}", true));
  }

  @Test
  public void uploadCopiesFilesAndFields() throws Exception
  {
    // The multipart post sends the ajax nonce in the XSRF header instead of a nonce parameter.
    String ajax = homeAttribute("ajaxNonce");
    MockMultipartFile page = new MockMultipartFile("file", "t.html", "text/html", "<p>hi</p><script>x()</script>".getBytes());
    // 9 is the length of <p>hi</p>, so the script was removed before the handler read the file;
    // hello is the note field.
    _mvc.perform(fileUpload("/upload").file(page).param("note", "hello").session(_session)
                   .header("X-Blackboard-XSRF", ajax))
      .andExpect(content().string("t.html 9 hello true"));

    // 2mb should become 2 × 1024 × 1024 = 2097152 bytes; the resolver is built while the property
    // is set, and finally clears it.
    System.setProperty("bbconfig.fileupload.max.filesize", "2mb");
    try
    {
      CommonsMultipartResolver resolver = new ExampleConfig().multipartResolver();
      assertEquals(2L * 1024 * 1024, resolver.getFileUpload().getSizeMax());
    }
    finally
    {
      System.clearProperty("bbconfig.fileupload.max.filesize");
    }
  }

  @Test
  public void contextMenuAsJson() throws Exception
  {
    String ajax = homeAttribute("ajaxNonce");
    // The menu map is compared loosely, so extra entries pass; the two failure cases below are
    // compared strictly.
    _mvc.perform(post("/menu/menuMap").session(_session).header("X-Blackboard-XSRF", ajax))
      .andExpect(content().json("{\"Home\":\"/home\",\"Files\":\"/files/a.txt\"}"));
    // An access failure yields an empty object, while another error yields an error entry with its
    // message.
    _mvc.perform(post("/menu/menuMap").param("fail", "access").session(_session).header("X-Blackboard-XSRF", ajax))
      .andExpect(content().json("{}", true));
    _mvc.perform(post("/menu/menuMap").param("fail", "error").session(_session).header("X-Blackboard-XSRF", ajax))
      .andExpect(content().json("{\"error\":\"Menu unavailable\"}", true));
  }

  private static void assertThat(Throwable error, Class<?> type)
  {
    // The error's string form becomes the failure message, showing what was thrown instead.
    assertTrue(String.valueOf(error), type.isInstance(error));
  }
}
