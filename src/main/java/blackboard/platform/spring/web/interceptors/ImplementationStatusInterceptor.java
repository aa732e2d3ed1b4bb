package blackboard.platform.spring.web.interceptors;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.spring.beans.annotations.ImplementationStatus;
import blackboard.platform.spring.beans.annotations.ImplementationStatus.Status;
import blackboard.util.GeneralUtil;

import com.google.common.annotations.VisibleForTesting;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Spring implementation status interceptor that blocks calls to handler methods whose
 * implementation status is incomplete.
 *
 * In production mode this interceptor sends a 403 when a call is made to an incomplete end point.
 * In development mode it only logs an error so the call still goes through.
 *
 */
@Component
public class ImplementationStatusInterceptor
    extends HandlerInterceptorAdapter
{
  /**
   * Only handler methods are checked. Any other handler type always passes.
   */
  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception
  {
    String requestMethod = null;

    if (handler instanceof HandlerMethod)
    {
      final HandlerMethod method = (HandlerMethod)handler;

      if (!isComplete(method))
      {
        requestMethod = request.getMethod();

        // In production the call is logged and refused with 403. Otherwise it is only logged and
        // allowed through.
        if (GeneralUtil.isProductionRest())
        {
          LogServiceFactory.getInstance()
            .logError("Attempted call to incomplete endpoint in production mode:" + requestMethod + " " +
             request.getRequestURI());

          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return false;
        }
        else
        {
          LogServiceFactory.getInstance()
           .logError("Call to incomplete endpoint in dev mode - will not work in production:" + requestMethod +
            " " + request.getRequestURI());
        }
      }
    }

    return true;
  }

  private boolean isComplete(final HandlerMethod handler)
  {
    boolean result;
    final Status[] values = getImplementationStatusValues(handler);

    // With no annotation and no REST controller default, the method counts as complete.
    result = values == null || values.length == 0;

    if (!result)
    {
      for (final Status value : values)
      {
        // Complete or ReadyForProduction counts only as the sole value. For example, {Complete,
        // Stub} is logged and treated as incomplete, while values that include neither leave the
        // result false.
        if (Status.Complete.equals(value) || Status.ReadyForProduction.equals(value))
        {
          result = values.length == 1;

          if (!result)
          {
            final String msg = "%s: found invalid implementation status specification %s, assuming status is " +
              "not Complete.";
            LogServiceFactory.getInstance()
              .logWarning(String.format(msg, handler.toString(), Arrays.asList(values).toString()));
          }

          break;
        }
      }
    }

    return result;
  }

  /**
   *
   * Use the method's annotation if present. If absent and the bean type has the RestController annotation,
   * use Status.Stub. If absent otherwise, return null.
   */
  private Status[] getImplementationStatusValues(final HandlerMethod handler)
  {
    final ImplementationStatus annotation = handler.getMethod().getAnnotation(ImplementationStatus.class);

    // A method without the annotation in a RestController class defaults to Stub, so it is blocked
    // in production until it is annotated.
    if (annotation == null && isInRestController(handler))
    {
      return new Status[] { Status.Stub };
    }

    return annotation == null ? null : annotation.value();
  }

  /**
   * Return true if the bean type has the @RestController annotation (by name).
   */
  private boolean isInRestController(final HandlerMethod handler)
  {
    final Class<?> theClass = handler.getBeanType();
    final Annotation[] anns = theClass.getAnnotations();

    if (anns != null)
    {
      for (final Annotation ann : anns)
      {
        // Compared by annotation class name, so this check needs no reference to that annotation
        // type. Only annotations visible on the bean class count.
        if (ann.annotationType().getName().equals(getRestControllerAnnotationName()))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Allow the test case to substitute a different value.
   */
  @VisibleForTesting
  String getRestControllerAnnotationName()
  {
    return "blackboard.platform.restspring.annotations.RestController";
  }
}
