/*
 * Contract for extensions of the greeter point: turns a name into a greeting.
 */
package example.plugin;

public interface Greeter
{
  String greet(String name);
}
