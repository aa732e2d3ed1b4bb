/*
 * Enforces UserAuthorization entitlements before a Spring handler method runs, using the method's
 * annotation or, when the method has none, the one found on its controller type. Denial is
 * signalled by throwing AccessException rather than by returning false, so preHandle either throws
 * or returns the adapter's default result.
 */
package blackboard.platform.spring.web.interceptors;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.spring.beans.annotations.UserAuthorization;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Checks the {@link UserAuthorization} entitlements of the handler method or its controller class.
 */
@Component
public class UserAuthorizationInterceptor
    extends HandlerInterceptorAdapter
{
  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception
  {
    if (handler instanceof HandlerMethod)
    {
      HandlerMethod method = (HandlerMethod) handler;
      UserAuthorization auth = method.getMethodAnnotation(UserAuthorization.class);

      if (auth == null)
      {
        Class<?> type = method.getBeanType();

        // findAnnotation also searches superclasses, interfaces and meta-annotations, so an
        // annotation inherited by the controller counts.
        auth = AnnotationUtils.findAnnotation(type, UserAuthorization.class);
      }

      checkAuthorization(auth);
    }

    return super.preHandle(request, response, handler);
  }

  public static void checkAuthorization(final UserAuthorization auth)
      throws AccessException
  {
    // A null annotation means no restriction, and the call passes.
    if (auth != null)
    {
      boolean authorized = false;

      // With any set, one matching entitlement is enough; otherwise all of them are needed. For
      // example, with value {a, b}, a user holding only a passes when any is true and is denied
      // when any is false.
      if (auth.any())
      {
        authorized = SecurityUtil.userHasAnyEntitlements(auth.value());
      } else
      {
        authorized = SecurityUtil.userHasAllEntitlements(auth.value());
      }

      if (!authorized)
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");

        throw new AccessException(bundle.getString("common.accessdenied.text"), Arrays.toString(auth.value()));
      }
    }
  }
}
