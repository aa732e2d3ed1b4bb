// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.impl.services.task;

public class TaskException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TaskException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
