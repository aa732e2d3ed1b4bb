/*
 * Spring configuration for the example plug-in. It scans example.plugin for controllers and
 * components and supplies the vendor id and handle the base web config reads. It also turns on
 * file upload and declares the extension point whose type is the Greeter interface.
 */
package example.plugin;

import blackboard.platform.spring.beans.extensions.ExtensionPointBean;
import blackboard.platform.spring.config.AbstractWebMvcConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The example plug-in's web config.
 */
@Configuration
@ComponentScan("example.plugin")
public class ExampleConfig extends AbstractWebMvcConfig
{
  @Override
  public String getVendorId()
  {
    return "example";
  }

  @Override
  public String getHandle()
  {
    return "hello";
  }

  @Override
  protected boolean supportsFileUpload()
  {
    // Returning true lets multipart requests reach handlers such as ExampleController's /upload,
    // which takes a MultipartHttpServletRequest.
    return true;
  }

  /** The point example.plugin.greeter, which HelloGreeter extends. */
  @Bean
  public ExtensionPointBean greeter()
  {
    ExtensionPointBean point = new ExtensionPointBean();
    // The point is typed by the interface's class name, so its extensions are Greeter
    // implementations.
    point.setClassName(Greeter.class.getName());
    return point;
  }
}
