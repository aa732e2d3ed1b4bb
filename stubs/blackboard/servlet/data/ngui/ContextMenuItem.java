// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.servlet.data.ngui;

public class ContextMenuItem
{
  private final String _title;
  private final String _url;

  public ContextMenuItem(String title, String url)
  {
    _title = title;
    _url = url;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getUrl()
  {
    return _url;
  }
}
