package example.plugin;

import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.security.SecurityUtil;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletRegistration;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the example plug-in on an embedded Tomcat at 127.0.0.1, port from the setting example.port
 * (8080 by default), playing the host's part.
 */
public final class ExampleStart
{
  /** The signed-in user: may view course reports, is no system administrator. */
  public static final User USER = new User("alice");

  private ExampleStart()
  {
  }

  /** Host part: the user's entitlements and the objects that @IdParam loads. */
  public static void prepareHost()
  {
    SecurityUtil.grantEntitlements(USER, "course.reports.view");
    Id.store(Id.generateId(new DataType(User.class), "_1_1"), USER);
    Id.store(Id.generateId(new DataType(User.class), "_2_1"), new User("bob"));
  }

  public static void main(String[] args) throws Exception
  {
    prepareHost();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
    tomcat.setPort(Integer.getInteger("example.port", 8080));
    tomcat.getConnector().setProperty("address", "127.0.0.1");

    Context webapp = tomcat.addWebapp("", new File("example/src/main/webapp").getAbsolutePath());
    webapp.addServletContainerInitializer((classes, servletContext) -> {
      servletContext.addFilter("host", new HostFilter()).addMappingForUrlPatterns(null, false, "/*");
      AnnotationConfigWebApplicationContext plugin = new AnnotationConfigWebApplicationContext();
      plugin.register(ExampleConfig.class);
      ServletRegistration.Dynamic dispatcher = servletContext.addServlet("plugin", new DispatcherServlet(plugin));
      dispatcher.addMapping("/");
      dispatcher.setLoadOnStartup(1);
    }, null);

    tomcat.start();
    tomcat.getServer().await();
  }
}
