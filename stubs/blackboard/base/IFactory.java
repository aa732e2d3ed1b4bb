// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.base;

public interface IFactory<T>
{
  T getInstance();
}
