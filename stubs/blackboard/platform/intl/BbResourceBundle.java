// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.intl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class BbResourceBundle
{
  private final ResourceBundle _bundle;

  public BbResourceBundle(ResourceBundle bundle)
  {
    _bundle = bundle;
  }

  public String getString(String key)
  {
    return _bundle.getString(key);
  }

  public String getString(String key, String... params)
  {
    return MessageFormat.format(_bundle.getString(key), (Object[]) params);
  }

  public ResourceBundle getResourceBundle()
  {
    return _bundle;
  }
}
