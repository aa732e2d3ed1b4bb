package blackboard.platform.spring.web.interceptors;

import blackboard.platform.spring.service.BundleManager;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Spring Interceptor to place a Bundle within a variable called bundle into the model
 */
@Component
public class BundleInterceptor
    extends HandlerInterceptorAdapter
{
  /**
   * Model key under which views find the JSTL localization context.
   */
  public static final String BUNDLE_KEY = "bundle";

  /**
   * Optional, so the bean can be created where no BundleManager exists. In that case postHandle
   * adds nothing.
   */
  @Autowired(required = false)
  private BundleManager _bundleManager;

  public BundleInterceptor()
  {
  }

  public BundleInterceptor(final BundleManager bundleManager)
  {
    _bundleManager = bundleManager;
  }

  @Override
  public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
      final ModelAndView view)
      throws Exception
  {
    // Prevent NPEs if something is wrong in the configuration of the context for Spring beans.
    if (view != null && _bundleManager != null)
    {
      ResourceBundle bundle = _bundleManager.getBbBundle();

      // Wrapped with the bundle's own locale so fmt tags format text in the bundle's language.
      view.addObject(BUNDLE_KEY, new LocalizationContext(bundle, bundle.getLocale()));
    }
  }
}
