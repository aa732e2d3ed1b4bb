// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.servlet.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a context menu's map: each item's title to its URL, groups in order.
 */
public class BaseContextMenuUtil
{
  public static final IFactory<BaseContextMenuUtil> Factory = SingletonFactory.getFactory(BaseContextMenuUtil.class);

  public Map<String, String> getContextMenu(List<List<ContextMenuItem>> menuLists)
  {
    Map<String, String> menu = new LinkedHashMap<String, String>();
    for (List<ContextMenuItem> group : menuLists)
    {
      for (ContextMenuItem item : group)
      {
        menu.put(item.getTitle(), item.getUrl());
      }
    }
    return menu;
  }

  public Map<String, String> getExceptionMap(Exception e)
  {
    return Collections.singletonMap("error", String.valueOf(e.getMessage()));
  }
}
