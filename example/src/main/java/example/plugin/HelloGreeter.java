/*
 * Greeter registered as a Spring component and bound to example.plugin.greeter;
 * greet("extensions") gives "Hello, extensions".
 */
package example.plugin;

import blackboard.platform.spring.beans.annotations.Extension;

import org.springframework.stereotype.Component;

@Component
@Extension("example.plugin.greeter")
public class HelloGreeter implements Greeter
{
  public String greet(String name)
  {
    return "Hello, " + name;
  }
}
