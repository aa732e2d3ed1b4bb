// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.security;

public class AccessException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final String _entitlements;

  public AccessException(String message, String entitlements)
  {
    super(message + " " + entitlements);
    _entitlements = entitlements;
  }

  public String getEntitlements()
  {
    return _entitlements;
  }
}
