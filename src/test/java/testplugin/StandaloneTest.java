/*
 * Starts Spring contexts from nested @Configuration subclasses of AbstractStandaloneConfig and
 * checks what each one provides: message bundles and an XSRF interceptor but no MVC handler
 * adapter, host services and context values injected by autowiring, a clear failure for a loader
 * it cannot locate, extensions served only while the context is open, timer tasks that run until
 * close, and LearnDataSource connections. Some tests change process-wide state: the thread's
 * Context, the registered extension sources and a system property. They put it back by releasing
 * the Context, closing the context or clearing the property.
 */
package testplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.base.IFactory;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.Loader;
import blackboard.persist.dao.DAO;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.spring.beans.BeanFactoryUtil;
import blackboard.platform.spring.beans.annotations.ContextValue;
import blackboard.platform.spring.beans.annotations.Extension;
import blackboard.platform.spring.beans.annotations.ExtensionRef;
import blackboard.platform.spring.beans.annotations.TimerTask;
import blackboard.platform.spring.beans.extensions.ExtensionBean;
import blackboard.platform.spring.beans.extensions.ExtensionPointBean;
import blackboard.platform.spring.config.AbstractStandaloneConfig;
import blackboard.platform.spring.jdbc.LearnDataSource;
import blackboard.platform.spring.service.BundleManager;
import blackboard.platform.spring.web.interceptors.XSRFInterceptor;
import blackboard.servlet.util.BaseContextMenuUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * The jobs of a plug-in's non-web parts, in contexts started from AbstractStandaloneConfig.
 */
public class StandaloneTest
{
  /**
   * Every other config here extends this one, so all contexts share the handle "hello" and the
   * vendor id "example".
   */
  @Configuration
  public static class PluginConfig extends AbstractStandaloneConfig
  {
    @Override
    public String getHandle()
    {
      return "hello";
    }

    @Override
    public String getVendorId()
    {
      return "example";
    }
  }

  /**
   * No bean of this type is declared, yet hostServicesAreAutowired expects HostClient's loader to
   * be filled. This class has the public static Default factory, which PlainLoader lacks, and
   * MissingLoaderConfig fails for the lack of it.
   */
  public static class NoteLoader implements Loader
  {
    public static final NoteLoaderFactory Default = new NoteLoaderFactory();
  }

  public static class NoteLoaderFactory
  {
    public NoteLoader getInstance()
    {
      return new NoteLoader();
    }
  }

  /**
   * Like NoteLoader, this is not declared as a bean; the static get() is its only means of
   * creation, and the test expects the autowired _dao to be non-null.
   */
  public static class NoteDAO implements DAO<Object>
  {
    public static NoteDAO get()
    {
      return new NoteDAO();
    }
  }

  /** Has neither the Default field nor a nested ...Default class. */
  public static class PlainLoader implements Loader
  {
  }

  /**
   * AutowireConfig declares only this client, so every field here must be resolved from host
   * services by the standalone config, and the test checks each field.
   */
  public static class HostClient
  {
    @Autowired ContextManager _contextManager;
    @Autowired Context _context;
    @Autowired IFactory<ExtensionSourceManager> _sources;
    @Autowired NoteLoader _loader;
    @Autowired NoteDAO _dao;
    @Autowired ConfigurationService _config;
    @Autowired BaseContextMenuUtil _menuUtil;
    User _user;
    String _institution;

    /**
     * Context values are read when this bean is made, so the test must set the thread's Context
     * with its user and "institution" attribute before starting the application context.
     */
    @Autowired
    void setContextValues(@ContextValue User user, @ContextValue("institution") String institution)
    {
      _user = user;
      _institution = institution;
    }
  }

  @Configuration
  public static class AutowireConfig extends PluginConfig
  {
    @Bean
    public HostClient client()
    {
      return new HostClient();
    }
  }

  /**
   * The needsLoader parameter asks for a PlainLoader that cannot be located, so the constructor of
   * the application context throws and no context is returned.
   */
  @Configuration
  public static class MissingLoaderConfig extends PluginConfig
  {
    @Bean
    public Object needsLoader(PlainLoader loader)
    {
      return loader;
    }
  }

  /**
   * Registered through the annotation, while QuietShouter is registered through the explicit
   * quietExtension bean; both routes feed the same point, so ShoutClient sees two shouters.
   */
  @Extension(value = "testplugin.shouter", module = "testplugin")
  public static class LoudShouter implements Shouter
  {
    public String shout(String text)
    {
      return text.toUpperCase();
    }
  }

  public static class QuietShouter implements Shouter
  {
    public String shout(String text)
    {
      return text.toLowerCase();
    }
  }

  public static class ShoutClient
  {
    /**
     * Collects every extension of the point id given, across both registration routes.
     */
    @Autowired @ExtensionRef("testplugin.shouter") Collection<Shouter> _all;
  }

  /**
   * The point and the ExtensionBean are subclasses; a bean of a supertype, Object, is neither, nor
   * is the XML file's abstract template, which has no type.
   */
  @Configuration
  @ImportResource("classpath:testplugin/extension-context.xml")
  public static class ExtensionConfig extends PluginConfig
  {
    /**
     * A bean of a supertype, Object; it must not be mistaken for an extension or a point, so it
     * adds nothing to the count of two.
     */
    @Bean
    public Object lock()
    {
      return new Object();
    }

    @Bean
    public ExtensionPointBean shouter()
    {
      // The empty braces make an anonymous subclass, as the class comment requires for points and
      // ExtensionBeans.
      ExtensionPointBean point = new ExtensionPointBean() {};
      point.setClassName(Shouter.class.getName());
      return point;
    }

    @Bean
    public LoudShouter loud()
    {
      return new LoudShouter();
    }

    @Bean
    public QuietShouter quiet()
    {
      return new QuietShouter();
    }

    @Bean
    public ExtensionBean quietExtension()
    {
      ExtensionBean extension = new ExtensionBean() {};
      extension.setExtensionPoint("testplugin.shouter");
      // Names the quiet() bean, so the extension served is that same instance, which is what the
      // test's contains(ctx.getBean("quiet")) checks.
      extension.setBeanRef("quiet");
      return extension;
    }

    /**
     * Prototype scope makes a new ShoutClient, with its collection injected again, on each getBean
     * call.
     */
    @Bean
    @Scope("prototype")
    public ShoutClient shoutClient()
    {
      return new ShoutClient();
    }
  }

  @TimerTask
  public static class Tick extends BbTimerTask
  {
    /**
     * A count of two makes the test wait for a second run, so a task that ran only once would not
     * pass.
     */
    final CountDownLatch _runs = new CountDownLatch(2);

    public Tick()
    {
      super(0, 5);
    }

    @Override
    public void run()
    {
      _runs.countDown();
    }
  }

  /**
   * Registration always throws here; the test expects the context to start anyway and close
   * without calling unregisterTask on this task.
   */
  @TimerTask
  public static class BrokenTask extends BbTimerTask
  {
    boolean _unregistered;

    public BrokenTask()
    {
      super(0, 5);
    }

    @Override
    public void registerTask() throws TaskException
    {
      throw new TaskException("cannot schedule", null);
    }

    @Override
    public void unregisterTask()
    {
      _unregistered = true;
    }

    @Override
    public void run()
    {
    }
  }

  @Configuration
  public static class TaskConfig extends PluginConfig
  {
    @Bean
    public Tick tick()
    {
      return new Tick();
    }

    @Bean
    public BrokenTask broken()
    {
      return new BrokenTask();
    }
  }

  @Test
  public void standaloneConfigStartsWithBundleManagerAndNoWebParts()
  {
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(PluginConfig.class))
    {
      BundleManager bundles = ctx.getBean(BundleManager.class);
      assertEquals("Example plug-in", bundles.getMessage("title"));
      assertEquals("Hello, bob!", bundles.getMessage("greeting", "bob"));
      assertNotNull(ctx.getBean(XSRFInterceptor.class));
      assertTrue(ctx.getBeansOfType(RequestMappingHandlerAdapter.class).isEmpty());
      // The standalone config is expected to install its own bean factory as the global one.
      assertSame(ctx.getBeanFactory(), BeanFactoryUtil.getGlobalBeanFactory());
    }
  }

  @Test
  public void hostServicesAreAutowired()
  {
    // Set on this thread before the context starts, since the context values are read as
    // HostClient is made; the finally block removes it so later tests see no leftover Context.
    Context context = ContextManagerFactory.getInstance().setContext(new Context());
    context.setUser(new User("carol"));
    context.setAttribute("institution", "Test College");
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AutowireConfig.class))
    {
      HostClient client = ctx.getBean(HostClient.class);
      assertSame(ContextManagerFactory.getInstance(), client._contextManager);
      assertSame(context, client._context);
      assertSame(context.getUser(), client._user);
      assertEquals("Test College", client._institution);
      // assertSame checks that the host's own singletons are injected and not copies; the loader,
      // DAO and config are only checked for presence.
      assertSame(ExtensionSourceManager.Factory, client._sources);
      assertNotNull(client._loader);
      assertNotNull(client._dao);
      assertNotNull(client._config);
      assertSame(BaseContextMenuUtil.Factory.getInstance(), client._menuUtil);
    }
    finally
    {
      ContextManagerFactory.getInstance().releaseContext();
    }
  }

  @Test
  public void loaderWithoutPatternFails()
  {
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(MissingLoaderConfig.class))
    {
      // fail throws an AssertionError, which is not a RuntimeException, so the catch below cannot
      // swallow it.
      fail("started without a loader");
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage().contains("Unable to locate Loader based on standard patterns."));
    }
  }

  @Test
  public void extensionsAreServedWhileTheContextLives()
  {
    // The number of sources is taken first because other tests may leave sources registered; only
    // the difference of one is asserted.
    int sources = ExtensionSourceManager.Factory.getInstance().getExtensionSources().size();
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(ExtensionConfig.class);
    assertEquals(sources + 1, ExtensionSourceManager.Factory.getInstance().getExtensionSources().size());
    Collection<Shouter> all = ctx.getBean(ShoutClient.class)._all;
    // Two: LoudShouter from its annotation and QuietShouter from quietExtension; the Object bean
    // and the XML file's abstract template add none.
    assertEquals(2, all.size());
    assertTrue(all.contains(ctx.getBean("loud")));
    assertTrue(all.contains(ctx.getBean("quiet")));
    ctx.close();
    // After close the context's source is removed again, and the point can no longer be looked up
    // by its id.
    assertEquals(sources, ExtensionSourceManager.Factory.getInstance().getExtensionSources().size());
    assertNull(ExtensionRegistryFactory.getInstance().getExtensionPoint("testplugin.shouter"));
  }

  @Test
  public void timerTasksRunUntilClose() throws Exception
  {
    Tick tick;
    BrokenTask broken;
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(TaskConfig.class))
    {
      tick = ctx.getBean(Tick.class);
      broken = ctx.getBean(BrokenTask.class);
      // Waits up to five seconds for two runs of the task.
      assertTrue(tick._runs.await(5, TimeUnit.SECONDS));
    }
    // Closing the context is expected to have cancelled the task already, so cancel() reports
    // false.
    assertFalse("already cancelled by close", tick.cancel());
    assertFalse("a task that failed to register is not unregistered", broken._unregistered);
  }

  @Test
  public void learnDataSourceHandsOutConnections() throws Exception
  {
    // Adds one to the bound parameter: 41 gives 42 and 7 gives 8.
    String sql = "SELECT CAST(? AS INT) + 1";
    assertEquals(Integer.valueOf(42), new JdbcTemplate(new LearnDataSource()).queryForObject(sql, Integer.class, 41));
    assertEquals(Integer.valueOf(8), new JdbcTemplate(new LearnDataSource(true)).queryForObject(sql, Integer.class, 7));
    // try-with-resources closes the connection at the end of the block.
    try (java.sql.Connection connection = new LearnDataSource().getConnection(ConnectionManager.Priority.HIGH))
    {
      assertTrue(connection.isValid(1));
    }
  }

  @Test
  public void learnDataSourceFailsWithoutDatabaseOrConnection()
  {
    // An empty setting makes BbDatabase.getDefaultInstance return null, which LearnDataSource is
    // expected to report with this message.
    assertSqlError("", "BbDatabase not found.");
    // No driver accepts this URL, so the connection manager wraps the SQLException. The message
    // shows that getConnection() without a priority uses NORMAL.
    assertSqlError("jdbc:none:nowhere", "No connection to jdbc:none:nowhere at priority NORMAL");
  }

  private static void assertSqlError(String url, String message)
  {
    // BbDatabase reads this property on each getDefaultInstance call, so setting it just before
    // making the data source is enough; the finally block clears it so later tests fall back to
    // the in-memory default.
    System.setProperty("bbconfig.database.url", url);
    try
    {
      new LearnDataSource().getConnection();
      fail("connected to " + url);
    }
    catch (SQLException e)
    {
      assertEquals(message, e.getMessage());
    }
    finally
    {
      System.clearProperty("bbconfig.database.url");
    }
  }
}
