/*
 * Immutable value that ExampleController's /org handler returns as JSON, with a nested Owner. Its
 * getters are the bean properties the response filter can include or exclude: id, name, secret and
 * owner.
 */
package example.plugin;

public class Org
{
  public static class Owner
  {
    private final String _name;
    private final String _email;

    public Owner(String name, String email)
    {
      _name = name;
      _email = email;
    }

    public String getName()
    {
      return _name;
    }

    public String getEmail()
    {
      return _email;
    }
  }

  private final String _id;
  private final String _name;
  /**
   * Written out like the other properties unless the response filter excludes it, as
   * /org?hide=secret does.
   */
  private final String _secret;
  private final Owner _owner;

  public Org(String id, String name, String secret, Owner owner)
  {
    _id = id;
    _name = name;
    _secret = secret;
    _owner = owner;
  }

  public String getId()
  {
    return _id;
  }

  public String getName()
  {
    return _name;
  }

  public String getSecret()
  {
    return _secret;
  }

  public Owner getOwner()
  {
    return _owner;
  }
}
