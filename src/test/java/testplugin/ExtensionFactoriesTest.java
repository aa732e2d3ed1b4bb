/*
 * Checks the two extension factories that turn an Extension into a Spring bean, and the
 * servlet-context source info handed on to the extension source manager. The bean factory given to
 * CustomAutowireBeanFactoryProcessor.setBeanFactory is held beyond the processor instance, since
 * setting it on a new processor changes what both factories see, so the tests set it from a
 * context and reset it to null after each test. BeanExtensionFactory looks the bean up in that
 * factory, while ApplicationContextExtensionFactory uses it when present and otherwise builds a
 * context from the extension's applicationContext and contextConfigLocation properties.
 */
package testplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import blackboard.base.IFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.spring.beans.CustomAutowireBeanFactoryProcessor;
import blackboard.platform.spring.beans.extensions.ApplicationContextExtensionFactory;
import blackboard.platform.spring.beans.extensions.BeanExtensionFactory;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.mock.web.MockServletContext;

/**
 * The extension factories, and the source info handed on from the servlet context.
 */
public class ExtensionFactoriesTest
{
  /**
   * Its single bean is named fromConfig and has the value config.
   */
  @Configuration
  public static class FactoryConfig
  {
    @Bean
    public String fromConfig()
    {
      return "config";
    }
  }

  /**
   * Arguments come in key, value pairs, and an odd count would index past the end. The second
   * constructor argument, fromConfig, is the name used when no bean property is set.
   */
  private static Extension extension(String... properties)
  {
    Properties props = new Properties();
    for (int i = 0; i < properties.length; i += 2)
    {
      props.setProperty(properties[i], properties[i + 1]);
    }
    return new Extension("testplugin", "fromConfig", props);
  }

  private static void globalFactory(AnnotationConfigApplicationContext ctx)
  {
    // A new processor is enough, because the factory it sets is seen beyond that instance.
    new CustomAutowireBeanFactoryProcessor().setBeanFactory(ctx == null ? null : ctx.getBeanFactory());
  }

  @After
  public void resetGlobalFactory()
  {
    // Without this reset, a factory set in one test would carry into the next.
    globalFactory(null);
  }

  @Test
  public void beanExtensionFactoryNamesTheBeanByPropertyElseModuleId() throws Exception
  {
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(FactoryConfig.class))
    {
      globalFactory(ctx);
      BeanExtensionFactory factory = new BeanExtensionFactory();
      // With no bean property, the name fromConfig given to the Extension itself finds the config
      // bean.
      assertEquals("config", factory.newInstance(extension()));
      assertEquals("config", factory.newInstance(extension("bean", "fromConfig")));
      // An unknown bean name gives null rather than an exception.
      assertNull(factory.newInstance(extension("bean", "absent")));
      globalFactory(null);
      // Once the shared factory is cleared, the same lookup gives null.
      assertNull(factory.newInstance(extension()));
    }
  }

  @Test
  public void applicationContextExtensionFactoryPrefersTheGlobalFactory() throws Exception
  {
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(FactoryConfig.class))
    {
      globalFactory(ctx);
      // The shared factory is used even though an XML context is named.
      assertEquals("config", new ApplicationContextExtensionFactory()
        .newInstance(extension("bean", "fromConfig", "applicationContext", "testplugin/extension-context.xml")));
    }
  }

  @Test
  public void applicationContextExtensionFactoryBuildsAContextWithoutGlobalFactory() throws Exception
  {
    // With no shared factory, the named contexts are built and fromXml resolves to xml, although a
    // Java config is named too.
    assertEquals("xml", new ApplicationContextExtensionFactory()
      .newInstance(extension("bean", "fromXml", "applicationContext", "testplugin/extension-context.xml",
                             "contextConfigLocation", FactoryConfig.class.getName())));
    // A Java config class alone is enough to find fromConfig.
    assertEquals("config", new ApplicationContextExtensionFactory()
      .newInstance(extension("bean", "fromConfig", "contextConfigLocation", FactoryConfig.class.getName())));
    // A named context without a bean property fails, and so does a bean property with neither XML
    // nor Java config.
    assertFails(extension("applicationContext", "testplugin/extension-context.xml"),
                "No bean name defined for the extension.");
    assertFails(extension("bean", "fromConfig"), "No Java config or Application Context defined for this factory");
  }

  private static void assertFails(Extension extension, String message) throws Exception
  {
    try
    {
      new ApplicationContextExtensionFactory().newInstance(extension);
      fail(message);
    }
    catch (IllegalStateException e)
    {
      // The message has to match exactly.
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void servletContextSourceInfoIsPassedOn()
  {
    final ExtensionSourceManager manager = new ExtensionSourceManager();
    // The processor gets the manager through the supplied factory, so the test can inspect the
    // sources it adds.
    CustomAutowireBeanFactoryProcessor processor = new CustomAutowireBeanFactoryProcessor(new IFactory<ExtensionSourceManager>()
    {
      public ExtensionSourceManager getInstance()
      {
        return manager;
      }
    });
    ExtensionSourceInfo info = new ExtensionSourceInfo();
    MockServletContext servletContext = new MockServletContext();
    // The info is stored under ExtensionSourceInfo's canonical class name, the key the processor
    // looks up in the servlet context.
    servletContext.setAttribute(ExtensionSourceInfo.class.getCanonicalName(), info);
    processor.setServletContext(servletContext);
    try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(FactoryConfig.class))
    {
      // The refresh event makes the processor add a source to the manager, and the first source
      // carries the very info object from the servlet context.
      processor.onApplicationEvent(new ContextRefreshedEvent(ctx));
      ExtensionSource source = manager.getExtensionSources().get(0);
      assertSame(info, ((SimpleExtensionSource) source).getInfo());
    }
  }
}
