// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.security.authentication;

public class BbSecurityException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BbSecurityException(String message)
  {
    super(message);
  }
}
