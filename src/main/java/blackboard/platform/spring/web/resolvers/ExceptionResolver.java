/*
 * Maps controller exceptions to views through the Spring superclass. Every exception is first
 * wrapped in a BbSpringException that carries the localized message 'common.error.page.msg' from
 * the 'common' bundle, so the view mapping is chosen for that wrapper type. When a BundleManager
 * is wired, its bundle is exposed to the view as 'bundle'.
 */
package blackboard.platform.spring.web.resolvers;

import blackboard.platform.spring.exceptions.BbSpringException;
import blackboard.platform.spring.service.BundleManager;
import blackboard.util.BundleUtil;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

public class ExceptionResolver extends SimpleMappingExceptionResolver
{
  /**
   * Optional; without it, the view gets no 'bundle' object.
   */
  @Autowired(required=false)
  private BundleManager _bundleManager;
  
  @Override
  public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
  {
    BbSpringException genericExp = wrapException(ex);
    ModelAndView mv = super.resolveException(request, response, handler, genericExp);
    if (null != _bundleManager)
    {
      ResourceBundle bundle = _bundleManager.getBbBundle();
      mv.addObject("bundle", new LocalizationContext(bundle, bundle.getLocale()));
    }
    return mv;
  }

  private BbSpringException wrapException(Exception exp)
  {
    return new BbSpringException(BundleUtil.getMessage("common", "common.error.page.msg"), exp);
  }
}
