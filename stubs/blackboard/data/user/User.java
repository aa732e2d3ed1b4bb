// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.data.user;

public class User
{
  private String _userName;

  public User()
  {
  }

  public User(String userName)
  {
    _userName = userName;
  }

  public String getUserName()
  {
    return _userName;
  }
}
