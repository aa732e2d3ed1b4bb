package blackboard.platform.spring.web.controllers;

import blackboard.platform.security.AccessException;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.util.BaseContextMenuUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * A abstract base class for the creation of context menu generation to match the N:GUI model of client-side JSP
 * processing.
 */

public abstract class BaseContextMenuController
{
  /**
   * Always answers with a map rather than an error status. An access denial yields an empty map,
   * and any other failure yields an error map built from the exception.
   */
  @RequestMapping(value = "menuMap", method = RequestMethod.POST)
  public @ResponseBody Map<String, String> getMenuMap(final HttpServletRequest request)
      throws Exception
  {
    BaseContextMenuUtil baseContextMenuUtil = BaseContextMenuUtil.Factory.getInstance();
    List<List<ContextMenuItem>> menuLists = null;
    Map<String, String> menuMap = null;

    try
    {
      menuLists = generateContextMenu(request);
      menuMap = baseContextMenuUtil.getContextMenu(menuLists);
    }

    // Access denied will just result in no data
    catch (AccessException ae)
    {
      menuMap = new HashMap<String, String>();
    }

    // Exceptions result in error within the context menu
    catch (Exception e)
    {
      menuMap = baseContextMenuUtil.getExceptionMap(e);
    }
    
    return menuMap;
  }

  /**
   * Subclasses return the menu as groups of items. Throwing AccessException hides the menu instead
   * of reporting an error.
   */
  protected abstract List<List<ContextMenuItem>> generateContextMenu(final HttpServletRequest request)
      throws Exception;
}
