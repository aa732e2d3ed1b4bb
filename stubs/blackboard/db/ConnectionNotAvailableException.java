// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.db;

public class ConnectionNotAvailableException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ConnectionNotAvailableException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
