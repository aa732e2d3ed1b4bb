/*
 * Combines several Spring MVC interceptors into one so they run in a fixed order: XSRF check, user
 * authorization, bundle model setup, JSON response filter setup, then the implementation status
 * check. Each phase callback forwards to the members in list order, except that preHandle stops at
 * the first member that refuses the request.
 */
package blackboard.platform.spring.web.interceptors;

import blackboard.platform.spring.beans.BeanFactoryUtil;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Interceptor class used to invoke multiple interceptor handlers during a request.  In order to support a similar
 * model to annotations, i.e. have global security on controllers, I have implemented all of the security based
 * interceptors into a single list to ensure the order of execution.
 */
public class DefaultInterceptor
    implements HandlerInterceptor
{
  private final List<HandlerInterceptor> _interceptors;

  public DefaultInterceptor()
  {
    _interceptors = new LinkedList<HandlerInterceptor>();

    initDefaultInterceptor();
  }

  protected void initDefaultInterceptor()
  {
    // The interceptors come from the global bean factory through createBean, so each one gets its
    // dependencies autowired, for example the optional BundleManager of BundleInterceptor.
    AutowireCapableBeanFactory autoFactory = (AutowireCapableBeanFactory) BeanFactoryUtil.getGlobalBeanFactory();

    // Clearing first lets a repeat call rebuild the list instead of appending duplicates.
    _interceptors.clear();
    _interceptors.add(autoFactory.createBean(XSRFInterceptor.class));
    _interceptors.add(autoFactory.createBean(UserAuthorizationInterceptor.class));
    _interceptors.add(autoFactory.createBean(BundleInterceptor.class));
    _interceptors.add(autoFactory.createBean(CustomJsonResponseFilterInterceptor.class));
    _interceptors.add(autoFactory.createBean(ImplementationStatusInterceptor.class));
  }

  @Override
  public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
      final Object handler, final Exception exception)
      throws Exception
  {
    for (HandlerInterceptor interceptor : _interceptors)
    {
      interceptor.afterCompletion(request, response, handler, exception);
    }
  }

  @Override
  public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
      final ModelAndView modelAndView)
      throws Exception
  {
    for (HandlerInterceptor interceptor : _interceptors)
    {
      interceptor.postHandle(request, response, handler, modelAndView);
    }
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception
  {
    for (HandlerInterceptor interceptor : _interceptors)
    {
      // A false result returns false at once and skips the remaining interceptors. An example is
      // the implementation status check rejecting an incomplete endpoint in production.
      if (!interceptor.preHandle(request, response, handler))
      {
        return false;
      }
    }

    return true;
  }
}
