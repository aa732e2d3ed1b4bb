// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.persist;

public class PersistenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PersistenceException(String message)
  {
    super(message);
  }
}
