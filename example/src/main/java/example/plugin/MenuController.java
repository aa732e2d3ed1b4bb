/*
 * Context menu controller. The base class serves the menu and calls generateContextMenu, which
 * returns one group of two items, or throws when the fail parameter asks for it.
 */
package example.plugin;

import blackboard.platform.security.AccessException;
import blackboard.platform.spring.web.controllers.BaseContextMenuController;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * POST /menu/menuMap answers the menu; ?fail=access hides it, ?fail=error reports an error.
 */
@Controller
@RequestMapping("/menu")
public class MenuController extends BaseContextMenuController
{
  @Override
  protected List<List<ContextMenuItem>> generateContextMenu(HttpServletRequest request) throws Exception
  {
    // Constant-first equals, so a request without fail skips both checks.
    if ("access".equals(request.getParameter("fail")))
    {
      throw new AccessException("No menu", "[course.menu.view]");
    }
    if ("error".equals(request.getParameter("fail")))
    {
      throw new IllegalStateException("Menu unavailable");
    }
    // The outer list holds groups. This one group lists Home and Files in order, pointing at
    // ExampleController's /home and /files/{name}.
    return Collections.singletonList(Arrays.asList(new ContextMenuItem("Home", "/home"),
                                                   new ContextMenuItem("Files", "/files/a.txt")));
  }
}
